/*
 * Checks document uploads for a driver requirement and for a vehicle requirement, and that sending
 * with no file uploads nothing. The elegir helper answers the system file picker through
 * Robolectric shadows with a content URI whose bytes are the file name itself. Each upload on the
 * server, a pair of requirement key and bytes, can therefore be read back as the name that was
 * picked.
 */
package ar.com.ralletec.conductor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentosTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun abrir(boton: String, requisito: String) {
        compose.ingresar("351 555 0123")
        compose.esperarTexto(boton)
        compose.onNodeWithText(boton).performScrollTo().performClick()
        compose.esperarTexto(requisito)
        compose.onNodeWithText(requisito).performScrollTo().performClick()
    }

    /** Taps the button and answers the picker as the system does, with a file of that name. */
    private fun elegir(boton: String, nombre: String) {
        compose.onNodeWithText(boton).performScrollTo().performClick()
        // The picker intent must be taken after the click, and the stream registered before the
        // result arrives, so that the app can open the URI when it gets RESULT_OK.
        val actividad = shadowOf(compose.activity)
        val uri = Uri.parse("content://documentos/$nombre")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(nombre.toByteArray()))
        actividad.receiveResult(actividad.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.esperarTexto(nombre)
    }

    private fun enviar(vencimiento: String) {
        compose.onNodeWithText("Fecha de vencimiento").performTextInput(vencimiento)
        compose.onNodeWithText("Enviar").performScrollTo().performClick()
    }

    @Test
    fun fotoYPdfDeUnRequisitoPersonalQuedanEnRevision() {
        abrir("Mi documentación", "Licencia de conducir")
        elegir("Cargar foto", "frente.jpg")
        elegir("Cargar PDF", "dorso.pdf")
        enviar("2030-05-01")
        compose.esperarTexto("En revisión")
        // Since each file's bytes are its name, decoding them gives back the names in upload
        // order: photo first, then PDF.
        assertEquals(listOf("frente.jpg", "dorso.pdf"), backend.servidor.archivos.map { String(it.second) })
        assertEquals("c1-2", backend.servidor.archivos[0].first)
    }

    @Test
    fun pdfDeUnRequisitoDelVehiculoQuedaEnRevision() {
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Mis vehículos")
        compose.onNodeWithText("Mis vehículos").performScrollTo().performClick()
        compose.esperarTexto("AB 123 CD")
        // Each vehicle row has an exact Documentación match. With the rows sorted by domain and AA
        // 000 AA first, index 1 is AB 123 CD, which the next wait confirms.
        compose.onAllNodesWithText("Documentación")[1].performScrollTo().performClick()
        compose.esperarTexto("Documentación de AB 123 CD")
        compose.esperarTexto("Volvé a cargarlo.")
        compose.onNodeWithText("Seguro del vehículo").performClick()
        elegir("Cargar PDF", "poliza.pdf")
        enviar("2027-01-31")
        compose.esperarTexto("En revisión")
        // single() also fails unless exactly one file reached the server.
        assertEquals("v2-3", backend.servidor.archivos.single().first)
    }

    @Test
    fun sinArchivoNoEnviaNada() {
        abrir("Mi documentación", "Licencia de conducir")
        enviar("2030-05-01")
        compose.esperarTexto("Elegí al menos un archivo.")
        assertEquals(0, backend.servidor.archivos.size)
    }
}
