/*
 * Holds one jornada as flat values: id, estado text, UTC start string, and the vehicle's id and
 * details.
 */
package ar.com.ralletec.conductor

data class JornadaConductor(
    val id: Long,
    val estado: String,
    val iniciadaEnUtc: String,
    val vehiculoId: Long,
    val vehiculoDominio: String,
    val vehiculoMarca: String,
    val vehiculoModelo: String,
)
