/*
 * Holds one trip offer for the driver: ids, expiry text, addresses, estimated amount and status.
 * The destination may be absent.
 */
package ar.com.ralletec.conductor

data class OfertaViajeConductor(
    val ofertaId: Long,
    val viajeId: Long,
    val venceEnUtc: String,
    val origenDireccion: String,
    val destinoDireccion: String?,
    val importeEstimado: Double,
    val estado: String
)
