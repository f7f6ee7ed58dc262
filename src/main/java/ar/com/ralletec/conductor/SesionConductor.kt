/*
 * Session state for a driver: profile completeness, names, current jornada and trip.
 */
package ar.com.ralletec.conductor

data class SesionConductor(
    val datosBasicosCompletos: Boolean,
    val nombres: String?,
    val apellido: String?,
    val jornadaActual: JornadaConductor?,
    val viajeActual: OfertaViajeConductor?
)
