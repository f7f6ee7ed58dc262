package ar.com.ralletec.conductor

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The driver's requirements, or the vehicle's when one is given, each with its state. */
@Composable
internal fun Documentacion(app: EstadoConductorApp, vehiculo: VehiculoConductor?) {
    var requisitos by remember { mutableStateOf(emptyList<RequisitoDocumentalConductor>()) }
    LaunchedEffect(Unit) {
        val alExito = { lista: List<RequisitoDocumentalConductor> -> requisitos = lista }
        if (vehiculo == null) {
            app.conductorApiService.obtenerRequisitosDocumentales(app.idToken, alExito, app.alError)
        } else {
            app.conductorApiService.obtenerRequisitosDocumentalesVehiculo(app.idToken, vehiculo.id, alExito, app.alError)
        }
    }
    val volver = if (vehiculo == null) PantallaAcceso.Inicio else PantallaAcceso.MisVehiculos
    Pantalla(vehiculo?.let { "Documentación de ${it.dominio}" } ?: "Mi documentación", app.error, { app.irA(volver) }) {
        requisitos.forEach { requisito ->
            val estado = estadoRequisito(requisito.estado)
            Card(
                onClick = {
                    app.vehiculo = vehiculo
                    app.requisito = requisito
                    app.irA(PantallaAcceso.CargarDocumento)
                },
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = estado.fondo),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(requisito.nombre, style = MaterialTheme.typography.titleMedium, color = TextoPrincipal)
                    Text("${estado.icono} ${estado.etiqueta}", color = estado.color, fontWeight = FontWeight.Bold)
                    Text(estado.detalle, color = TextoPrincipal)
                }
            }
        }
    }
}

/** Photos or PDFs picked from the device for app.requisito, with the expiry date when it has one. */
@Composable
internal fun CargarDocumento(app: EstadoConductorApp) {
    val requisito = app.requisito!!
    val vehiculo = app.vehiculo
    val volver = { app.irA(if (vehiculo == null) PantallaAcceso.DocumentacionPersonal else PantallaAcceso.DocumentacionVehiculo) }
    val archivos = remember { mutableStateListOf<ArchivoDocumentoConductor>() }
    var fechaVencimiento by remember { mutableStateOf("") }
    val contentResolver = app.activity.contentResolver

    @Composable
    fun selector(tipoMime: String) = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val nombre = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
            val contenido = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            archivos += ArchivoDocumentoConductor(nombre, contentResolver.getType(uri) ?: tipoMime, contenido)
        }
    }
    val selectorFoto = selector("image/jpeg")
    val selectorPdf = selector("application/pdf")
    Pantalla(requisito.nombre, app.error, volver) {
        archivos.forEach { archivo ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(archivo.nombre, Modifier.weight(1f), color = TextoPrincipal)
                TextButton(onClick = { archivos.remove(archivo) }, content = ContenidosCompartidos.etiquetaQuitar)
            }
        }
        if (archivos.size < requisito.maximaCantidadArchivos) {
            if (requisito.permiteFoto) {
                OutlinedButton(onClick = { selectorFoto.launch("image/*") }, Modifier.fillMaxWidth(), content = ContenidosCompartidos.etiquetaCargarFoto)
            }
            if (requisito.permiteArchivo) {
                OutlinedButton(onClick = { selectorPdf.launch("application/pdf") }, Modifier.fillMaxWidth(), content = ContenidosCompartidos.etiquetaCargarPdf)
            }
        }
        if (requisito.tieneVencimiento) {
            Campo("Fecha de vencimiento", fechaVencimiento, { fechaVencimiento = it }, placeholder = ContenidosCompartidos.placeholderFecha)
        }
        Button(onClick = {
            when {
                archivos.isEmpty() -> app.error = "Elegí al menos un archivo."
                requisito.tieneVencimiento && fechaVencimiento.isBlank() -> app.error = "Ingresá la fecha de vencimiento."
                else -> app.conductorApiService.cargarDocumentos(
                    app.idToken, requisito.tipoDocumentoId, archivos.toList(),
                    fechaVencimiento.trim().takeIf { requisito.tieneVencimiento }, vehiculo?.id, volver, app.alError,
                )
            }
        }, Modifier.fillMaxWidth()) { Text("Enviar") }
    }
}
