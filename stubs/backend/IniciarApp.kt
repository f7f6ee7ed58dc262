// The start of the app on this machine, where Robolectric is the Android host: starts the backend
// stand-in on 127.0.0.1 with its data file, launches MainActivity, prints the texts on the screen
// and saves a PNG of it to target/pantalla.png. Run by the README's start command.
package stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import ar.com.ralletec.conductor.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            ServidorRalletec().iniciar()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Recuperando", substring = true).fetchSemanticsNodes().isEmpty()
        }
        val textos = SemanticsMatcher("texto") { true }
        compose.onAllNodes(textos, useUnmergedTree = true).fetchSemanticsNodes().forEach { nodo ->
            nodo.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            nodo.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) println("[$it]") }
        }
        val archivo = File("target/pantalla.png").absoluteFile
        archivo.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Captura: $archivo")
    }
}
