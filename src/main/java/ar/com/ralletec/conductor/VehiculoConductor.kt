/*
 * Driver's vehicle: plate, make, model, optional year and color, CNG and enabled flags.
 */
package ar.com.ralletec.conductor

data class VehiculoConductor(
    val id: Long,
    val dominio: String,
    val marca: String,
    val modelo: String,
    val anio: Int?,
    val color: String?,
    val tieneGnc: Boolean,
    val habilitado: Boolean
)
