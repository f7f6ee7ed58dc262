package ar.com.ralletec.conductor

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.google.firebase.auth.FirebaseAuth
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLog
import stubs.ServidorRalletec

/** Before MainActivity launches: no signed-in user, no offer, a fresh backend stand-in. */
class BackendRule : ExternalResource() {
    lateinit var servidor: ServidorRalletec

    override fun before() {
        FirebaseAuth.getInstance().signOut()
        OfertaViajeStore.ofertaId = null
        servidor = ServidorRalletec().iniciar()
    }

    override fun after() = servidor.detener()
}

fun AndroidComposeTestRule<*, *>.esperarTexto(texto: String) = try {
    waitUntil(10_000) { onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (timeout: ComposeTimeoutException) {
    throw AssertionError("No aparece \"$texto\" en:\n" + onRoot().printToString(), timeout)
}

/** The last code that the Firebase Authentication stand-in "sent" by SMS. */
fun codigoEnviado() = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.takeLast(6)

/** Types the phone number, then the code that was sent, as a driver does. */
fun AndroidComposeTestRule<*, *>.ingresar(telefono: String, codigo: () -> String = ::codigoEnviado) {
    esperarTexto("Ingresá tu teléfono")
    onNode(hasSetTextAction()).performTextInput(telefono)
    onNodeWithText("Enviar código").performClick()
    esperarTexto("Ingresá el código")
    onNode(hasSetTextAction()).performTextInput(codigo())
    onNodeWithText("Verificar").performClick()
}
