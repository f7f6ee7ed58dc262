/*
 * Holds fixed Compose UI fragments as values in a singleton object: placeholder texts for input
 * fields, labels for buttons, and the top-level app call. Because each is a val of an object,
 * every lambda is built once and every caller receives the same instance. Label lambdas take a
 * RowScope receiver, which matches slots such as Material3 Button content, so their Text and
 * Spacer children sit side by side. Placeholders take no receiver. All members are internal, so
 * they are visible only within this module.
 */
package ar.com.ralletec.conductor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambdas shared by the screens
object ContenidosCompartidos {
    // Date field placeholder
    internal val placeholderFecha: @Composable () -> Unit = {
        Text("AAAA-MM-DD")
    }

    internal val etiquetaReintentarAreas: @Composable RowScope.() -> Unit = {
        Text("Reintentar cargar áreas", fontWeight = FontWeight.Bold)
    }

    internal val etiquetaRechazar: @Composable RowScope.() -> Unit = {
        Text("Rechazar", fontWeight = FontWeight.Bold)
    }

    /**
     * The 8 dp Spacer gives a fixed gap between the label and the arrow, instead of using spaces
     * inside the string.
     */
    internal val etiquetaSeleccionarVehiculo: @Composable RowScope.() -> Unit = {
        Text("Seleccionar vehículo", fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(8.dp))
        Text("→", fontSize = 18.sp)
    }

    /**
     * The plus sign at 30 sp is much larger than the 17 sp words, and a 10 dp Spacer separates the
     * two in the row.
     */
    internal val etiquetaAgregarVehiculo: @Composable RowScope.() -> Unit = {
        Text("+", fontSize = 30.sp)
        Spacer(Modifier.width(10.dp))
        Text("Agregar vehículo", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }

    internal val etiquetaDocumentacion: @Composable RowScope.() -> Unit = {
        Text("Documentación", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    // Vehicle form placeholders
    internal val placeholderDominio: @Composable () -> Unit = {
        Text("AB 123 CD")
    }

    internal val placeholderMarca: @Composable () -> Unit = {
        Text("Toyota")
    }

    internal val placeholderModelo: @Composable () -> Unit = {
        Text("Etios")
    }

    internal val placeholderAnio: @Composable () -> Unit = {
        Text("2020")
    }

    internal val placeholderColor: @Composable () -> Unit = {
        Text("Blanco")
    }

    /**
     * This label is only an arrow glyph at 30 sp, with no word text beside it.
     */
    internal val etiquetaVolver: @Composable RowScope.() -> Unit = {
        Text("←", fontSize = 30.sp)
    }

    internal val etiquetaCargarFoto: @Composable RowScope.() -> Unit = {
        Text("▧", fontSize = 24.sp)
        Spacer(Modifier.width(8.dp))
        Text("Cargar foto", fontWeight = FontWeight.Bold)
    }

    /**
     * The PDF badge is plain text at 13 sp rather than an icon, followed by an 8 dp gap before the
     * words.
     */
    internal val etiquetaCargarPdf: @Composable RowScope.() -> Unit = {
        Text("PDF", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(8.dp))
        Text("Cargar PDF", fontWeight = FontWeight.Bold)
    }

    internal val etiquetaQuitar: @Composable RowScope.() -> Unit = {
        Text("Quitar", fontSize = 12.sp)
    }

    // Phone field placeholder
    internal val placeholderTelefono: @Composable () -> Unit = {
        Text("351 555 0123")
    }

    // Country prefix shown before the phone field
    internal val prefijoTelefono: @Composable () -> Unit = {
        Text("🇦🇷  +54 9  ", color = TextoPrincipal, fontWeight = FontWeight.Bold)
    }

    /**
     * Unlike the other arrow labels, the arrow and the words share one Text and are separated by
     * spaces in the string rather than by a Spacer.
     */
    internal val etiquetaCambiarTelefono: @Composable RowScope.() -> Unit = {
        Text("←  Cambiar teléfono", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    // Verification code placeholder
    internal val placeholderCodigo: @Composable () -> Unit = {
        Text(
            "······",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }

    internal val etiquetaEnviarCodigoNuevo: @Composable RowScope.() -> Unit = {
        Text("Enviar un código nuevo", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Wraps the ConductorApp call in a composable value that takes no receiver and no arguments,
     * the same type as the placeholders.
     */
    internal val aplicacion: @Composable () -> Unit = {
        ConductorApp()
    }
}
