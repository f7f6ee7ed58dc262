package ar.com.ralletec.conductor

/**
 * Private, so only this file uses these screen states.
 */
private enum class PantallaAcceso {
    RecuperandoSesion, Telefono, Codigo, DatosBasicos, Inicio, Saldo, MisVehiculos, FormularioVehiculo, SeleccionVehiculo, DocumentacionPersonal, DocumentacionVehiculo, CargarDocumento
}
