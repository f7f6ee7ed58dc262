/*
 * Pairs a numeric id with a name; data-class equality compares both fields.
 */
package ar.com.ralletec.conductor

data class AreaOperativaConductor(
    val id: Long,
    val nombre: String,
)
