package ar.com.ralletec.conductor

import androidx.compose.ui.graphics.Color

/**
 * Estado visual de un requisito: etiqueta, ícono, colores y detalle (solo datos, sin I/O).
 */
internal data class EstadoRequisito(
    val etiqueta: String,
    val icono: String,
    val color: Color,
    val fondo: Color,
    val detalle: String,
)

/** The visual state of each estado that the backend sends; anything else is still to be loaded. */
internal fun estadoRequisito(estado: String) = when (estado) {
    "aprobado" -> EstadoRequisito("Aprobado", "✓", Color(0xFF2E7D32), Color(0xFFE8F5E9), "Tu documento está aprobado.")
    "en_revision" -> EstadoRequisito("En revisión", "◷", Color(0xFF8A5A00), Color(0xFFFFF3E0), "Lo estamos revisando.")
    "rechazado" -> EstadoRequisito("Rechazado", "✕", Color(0xFFC62828), Color(0xFFFFEBEE), "Volvé a cargarlo.")
    else -> EstadoRequisito("Pendiente", "!", Color(0xFF455A64), Color(0xFFECEFF1), "Todavía no lo cargaste.")
}
