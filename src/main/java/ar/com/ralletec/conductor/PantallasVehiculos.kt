package ar.com.ralletec.conductor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun MisVehiculos(app: EstadoConductorApp) {
    var vehiculos by remember { mutableStateOf(emptyList<VehiculoConductor>()) }
    LaunchedEffect(Unit) {
        app.conductorApiService.obtenerVehiculos(app.idToken, { vehiculos = it.sortedWith(DominioVehiculoComparator) }, app.alError)
    }
    fun abrir(vehiculo: VehiculoConductor?, destino: PantallaAcceso) {
        app.vehiculo = vehiculo
        app.irA(destino)
    }
    Pantalla("Mis vehículos", app.error, { app.irA(PantallaAcceso.Inicio) }) {
        Button(onClick = { abrir(null, PantallaAcceso.FormularioVehiculo) }, Modifier.fillMaxWidth(), content = ContenidosCompartidos.etiquetaAgregarVehiculo)
        vehiculos.forEach { vehiculo ->
            Card(onClick = { abrir(vehiculo, PantallaAcceso.FormularioVehiculo) }, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(vehiculo.dominio, style = MaterialTheme.typography.titleMedium, color = TextoPrincipal)
                    Text(listOfNotNull(vehiculo.marca, vehiculo.modelo, vehiculo.anio?.toString(), vehiculo.color).joinToString(" · "), color = TextoPrincipal)
                    Text(if (vehiculo.tieneGnc) "Con GNC" else "Sin GNC", color = TextoPrincipal)
                    Text(
                        if (vehiculo.habilitado) "Habilitado" else "No habilitado",
                        color = if (vehiculo.habilitado) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                    )
                    TextButton(onClick = { abrir(vehiculo, PantallaAcceso.DocumentacionVehiculo) }, content = ContenidosCompartidos.etiquetaDocumentacion)
                }
            }
        }
    }
}

/** A new vehicle when app.vehiculo is null, else that vehicle to edit. */
@Composable
internal fun FormularioVehiculo(app: EstadoConductorApp) {
    val vehiculo = app.vehiculo
    var dominio by remember { mutableStateOf(vehiculo?.dominio.orEmpty()) }
    var marca by remember { mutableStateOf(vehiculo?.marca.orEmpty()) }
    var modelo by remember { mutableStateOf(vehiculo?.modelo.orEmpty()) }
    var anio by remember { mutableStateOf(vehiculo?.anio?.toString().orEmpty()) }
    var color by remember { mutableStateOf(vehiculo?.color.orEmpty()) }
    var tieneGnc by remember { mutableStateOf(vehiculo?.tieneGnc ?: false) }
    Pantalla(if (vehiculo == null) "Nuevo vehículo" else "Editar vehículo", app.error, { app.irA(PantallaAcceso.MisVehiculos) }) {
        Campo("Dominio", dominio, { dominio = it }, placeholder = ContenidosCompartidos.placeholderDominio)
        Campo("Marca", marca, { marca = it }, placeholder = ContenidosCompartidos.placeholderMarca)
        Campo("Modelo", modelo, { modelo = it }, placeholder = ContenidosCompartidos.placeholderModelo)
        Campo("Año", anio, { anio = it }, placeholder = ContenidosCompartidos.placeholderAnio, teclado = KeyboardType.Number)
        Campo("Color", color, { color = it }, placeholder = ContenidosCompartidos.placeholderColor)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(tieneGnc, { tieneGnc = it })
            Text("  GNC", color = TextoPrincipal)
        }
        Button(onClick = {
            if (listOf(dominio, marca, modelo).any(String::isBlank)) {
                app.error = "Completá dominio, marca y modelo."
            } else {
                app.conductorApiService.guardarVehiculo(
                    app.idToken, vehiculo, dominio.trim(), marca.trim(), modelo.trim(), anio.trim().toIntOrNull(), color.trim(), tieneGnc,
                    alExito = { app.irA(PantallaAcceso.MisVehiculos) },
                    alError = app.alError,
                )
            }
        }, Modifier.fillMaxWidth()) { Text("Guardar") }
    }
}
