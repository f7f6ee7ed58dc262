package ar.com.ralletec.conductor

/**
 * Internal, so only this module uses these screen states.
 */
internal enum class PantallaAcceso {
    RecuperandoSesion, Telefono, Codigo, DatosBasicos, Inicio, Saldo, MisVehiculos, FormularioVehiculo, SeleccionVehiculo, DocumentacionPersonal, DocumentacionVehiculo, CargarDocumento
}
