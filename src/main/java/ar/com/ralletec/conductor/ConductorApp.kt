package ar.com.ralletec.conductor

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import kotlinx.coroutines.launch

/** Color del texto principal. */
val TextoPrincipal = Color(0xFF1B1B1F)

/**
 * State of the app shared by its screens: the screen shown, the session and what a screen hands
 * on to the next one.
 */
internal class EstadoConductorApp(
    val firebaseAuthenticationService: FirebaseAuthenticationService,
    val activity: Activity,
) {
    val conductorApiService = ConductorApiService()
    var pantalla by mutableStateOf(PantallaAcceso.RecuperandoSesion)
        private set
    var error by mutableStateOf<String?>(null)
    var idToken = ""
    var telefono by mutableStateOf("")
    private var verificacionId = ""
    var sesion by mutableStateOf<SesionConductor?>(null)
    var jornada by mutableStateOf<JornadaConductor?>(null)
    var viaje by mutableStateOf<OfertaViajeConductor?>(null)

    /** The vehicle to edit, or whose documents show; null for a new one. */
    var vehiculo: VehiculoConductor? = null
    var requisito: RequisitoDocumentalConductor? = null
    val alError: (String) -> Unit = { error = it }

    /** Shows another screen, with no error or with the given one. */
    fun irA(destino: PantallaAcceso, mensaje: String? = null) {
        error = mensaje
        pantalla = destino
    }

    /** Sends a code to +54 9 and the typed number; once sent, the Codigo screen shows. */
    fun solicitarCodigo() {
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                verificacionId = verificationId
                irA(PantallaAcceso.Codigo)
            }

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                firebaseAuthenticationService.autenticar(credential, ::iniciarSesion, alError)
            }

            override fun onVerificationFailed(exception: FirebaseException) {
                error = exception.message
            }
        }
        firebaseAuthenticationService.solicitarCodigo(activity, "+549" + telefono.filter(Char::isDigit), callbacks)
    }

    fun verificarCodigo(codigo: String) {
        firebaseAuthenticationService.verificarCodigo(verificacionId, codigo, ::iniciarSesion, alError)
    }

    /** Opens the driver's session with the backend and registers the saved FCM token. */
    fun iniciarSesion(token: String) {
        idToken = token
        conductorApiService.iniciarSesion(
            token,
            alExito = { nueva ->
                sesion = nueva
                viaje = nueva.viajeActual
                // A shift still open goes on reporting the location.
                jornada = nueva.jornadaActual?.also { ServicioUbicacionJornada.iniciar(activity, token, it.id) }
                activity.getSharedPreferences(MensajeriaConductorService.PREFERENCIAS, Context.MODE_PRIVATE)
                    .getString(MensajeriaConductorService.CLAVE_TOKEN_FCM, null)
                    ?.let { conductorApiService.registrarDispositivo(token, it) }
                irA(if (nueva.datosBasicosCompletos) PantallaAcceso.Inicio else PantallaAcceso.DatosBasicos)
            },
            alError = { mensaje ->
                if (pantalla == PantallaAcceso.RecuperandoSesion) irA(PantallaAcceso.Telefono, mensaje) else error = mensaje
            }
        )
    }
}

@Composable
fun ConductorApp(
    firebaseAuthenticationService: FirebaseAuthenticationService = remember { FirebaseAuthenticationService() },
    activity: Activity = LocalContext.current as Activity,
) {
    val app = remember { EstadoConductorApp(firebaseAuthenticationService, activity) }
    when (app.pantalla) {
        PantallaAcceso.RecuperandoSesion -> RecuperandoSesion(app)
        PantallaAcceso.Telefono -> Telefono(app)
        PantallaAcceso.Codigo -> Codigo(app)
        PantallaAcceso.DatosBasicos -> DatosBasicos(app)
        PantallaAcceso.Inicio -> Inicio(app)
        PantallaAcceso.SeleccionVehiculo -> SeleccionVehiculo(app)
        PantallaAcceso.MisVehiculos -> MisVehiculos(app)
        PantallaAcceso.FormularioVehiculo -> FormularioVehiculo(app)
        PantallaAcceso.Saldo -> Pantalla("Saldo", null, { app.irA(PantallaAcceso.Inicio) }) {}
        PantallaAcceso.DocumentacionPersonal -> Documentacion(app, null)
        PantallaAcceso.DocumentacionVehiculo -> Documentacion(app, app.vehiculo)
        PantallaAcceso.CargarDocumento -> CargarDocumento(app)
    }
}

/** A screen: its heading (with "←" when it can go back), the error if any, then its content. */
@Composable
internal fun Pantalla(
    titulo: String,
    error: String?,
    alVolver: (() -> Unit)? = null,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (alVolver != null) TextButton(onClick = alVolver, content = ContenidosCompartidos.etiquetaVolver)
            Text(titulo, style = MaterialTheme.typography.headlineSmall, color = TextoPrincipal)
        }
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        contenido()
    }
}

@Composable
private fun RecuperandoSesion(app: EstadoConductorApp) {
    LaunchedEffect(Unit) {
        app.firebaseAuthenticationService.recuperarSesion(
            alObtenerToken = app::iniciarSesion,
            alSinSesion = { app.irA(PantallaAcceso.Telefono) },
            alError = { app.irA(PantallaAcceso.Telefono, it) },
        )
    }
    Pantalla("Recuperando tu sesión…", null) {}
}

@Composable
private fun Telefono(app: EstadoConductorApp) = Pantalla("Ingresá tu teléfono", app.error) {
    OutlinedTextField(
        app.telefono, { app.telefono = it }, Modifier.fillMaxWidth(),
        prefix = ContenidosCompartidos.prefijoTelefono,
        placeholder = ContenidosCompartidos.placeholderTelefono,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )
    Button(
        onClick = { if (app.telefono.isBlank()) app.error = "Ingresá tu número de teléfono." else app.solicitarCodigo() },
        Modifier.fillMaxWidth(),
    ) { Text("Enviar código") }
}

@Composable
private fun Codigo(app: EstadoConductorApp) {
    var codigo by remember { mutableStateOf("") }
    Pantalla("Ingresá el código", app.error) {
        Text("Te lo enviamos por SMS al +54 9 ${app.telefono}.", color = TextoPrincipal)
        OutlinedTextField(
            codigo, { codigo = it }, Modifier.fillMaxWidth(),
            placeholder = ContenidosCompartidos.placeholderCodigo,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        Button(onClick = { app.verificarCodigo(codigo) }, Modifier.fillMaxWidth()) { Text("Verificar") }
        TextButton(onClick = { app.irA(PantallaAcceso.Telefono) }, content = ContenidosCompartidos.etiquetaCambiarTelefono)
        TextButton(onClick = app::solicitarCodigo, content = ContenidosCompartidos.etiquetaEnviarCodigoNuevo)
    }
}

/** A labelled text field of a form. */
@Composable
internal fun Campo(
    etiqueta: String,
    valor: String,
    alCambiar: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: (@Composable () -> Unit)? = null,
    teclado: KeyboardType = KeyboardType.Text,
) = OutlinedTextField(
    valor, alCambiar, modifier.fillMaxWidth(),
    label = { Text(etiqueta) },
    placeholder = placeholder,
    keyboardOptions = KeyboardOptions(keyboardType = teclado),
    singleLine = true,
)

@Composable
private fun DatosBasicos(app: EstadoConductorApp) {
    var nombres by remember { mutableStateOf("") }
    var apellido by remember { mutableStateOf("") }
    var correoElectronico by remember { mutableStateOf("") }
    var fechaNacimiento by remember { mutableStateOf("") }
    var areas by remember { mutableStateOf(emptyList<AreaOperativaConductor>()) }
    var areaOperativaId by remember { mutableStateOf<Long?>(null) }
    var errorAreas by remember { mutableStateOf<String?>(null) }
    val fechaNacimientoRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    fun cargarAreas() {
        errorAreas = null
        app.conductorApiService.obtenerAreasOperativas({ areas = it }, { errorAreas = it })
    }
    LaunchedEffect(Unit) { cargarAreas() }
    Pantalla("Tus datos", app.error) {
        Campo("Nombres", nombres, { nombres = it })
        Campo("Apellido", apellido, { apellido = it })
        Campo("Correo electrónico", correoElectronico, { correoElectronico = it }, teclado = KeyboardType.Email)
        Campo(
            "Fecha de nacimiento", fechaNacimiento, { fechaNacimiento = it },
            Modifier.bringIntoViewRequester(fechaNacimientoRequester).onFocusChanged {
                if (it.isFocused) scope.launch { fechaNacimientoRequester.bringFechaNacimientoIntoView() }
            },
            placeholder = ContenidosCompartidos.placeholderFecha,
        )
        Text("Área operativa", color = TextoPrincipal)
        areas.forEach { area ->
            Row(Modifier.fillMaxWidth().clickable { areaOperativaId = area.id }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(area.id == areaOperativaId, { areaOperativaId = area.id })
                Text(area.nombre, color = TextoPrincipal)
            }
        }
        errorAreas?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Button(onClick = ::cargarAreas, content = ContenidosCompartidos.etiquetaReintentarAreas)
        }
        Button(onClick = {
            val areaId = areaOperativaId
            if (listOf(nombres, apellido, correoElectronico, fechaNacimiento).any(String::isBlank) || areaId == null) {
                app.error = "Completá todos tus datos y elegí tu área operativa."
            } else {
                app.conductorApiService.completarDatosBasicos(
                    app.idToken, nombres.trim(), apellido.trim(), correoElectronico.trim(), fechaNacimiento.trim(), areaId,
                    alExito = {
                        app.sesion = app.sesion?.copy(datosBasicosCompletos = true, nombres = nombres.trim(), apellido = apellido.trim())
                        app.irA(PantallaAcceso.Inicio)
                    },
                    alError = app.alError,
                )
            }
        }, Modifier.fillMaxWidth()) { Text("Continuar") }
    }
}
