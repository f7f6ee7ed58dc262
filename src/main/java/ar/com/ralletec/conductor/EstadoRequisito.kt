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
