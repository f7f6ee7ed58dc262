/*
 * Holds one file as a name, a MIME type and its raw bytes.
 */
package ar.com.ralletec.conductor

data class ArchivoDocumentoConductor(
    val nombre: String,
    val tipoMime: String,
    val contenido: ByteArray,
)
