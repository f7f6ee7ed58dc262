/*
 * Describes one required document type: its allowed upload forms, file limit, whether it expires,
 * and its status.
 */
package ar.com.ralletec.conductor

data class RequisitoDocumentalConductor(
    val tipoDocumentoId: Long,
    val nombre: String,
    val permiteFoto: Boolean,
    val permiteArchivo: Boolean,
    val maximaCantidadArchivos: Int,
    val tieneVencimiento: Boolean,
    val estado: String
)
