/*
 * Tests trip offers delivered as FCM data messages. An accepted offer becomes a trip that starts
 * and finishes, while rejected and unavailable ones leave no trip. An expiry removes the offer,
 * and with the activity stopped the offer arrives as a notification. push sends a message with a
 * type and an offer id straight to a newly set up messaging service. The server's offers 10, 11
 * and 12 are told apart on screen by their origin texts.
 */
package ar.com.ralletec.conductor

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfertaViajeTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val ana get() = backend.servidor.conductor("+5493515550123")!!

    /** A push delivered to the messaging service, as the FCM host does. */
    private fun push(tipo: String, ofertaId: Int) = Robolectric.setupService(MensajeriaConductorService::class.java)
        .onMessageReceived(RemoteMessage.Builder("ralletec@fcm").addData("tipo", tipo).addData("ofertaId", "$ofertaId").build())

    /**
     * The reverse of esperarTexto: waits up to ten seconds until no node contains the text, and
     * times out otherwise.
     */
    private fun esperarQueSeVaya(texto: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun ofertaAceptadaSeVuelveElViajeQueComienzaYFinaliza() {
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Fuera de línea")
        push("oferta_viaje", 10)
        compose.esperarTexto("Origen: Av. Colón 1200")
        compose.onNodeWithText("Aceptar").performClick()
        compose.esperarTexto("Viaje actual: asignado")
        // Accepting clears the offer id that BackendRule reset before the test.
        assertNull(OfertaViajeStore.ofertaId)
        compose.onNodeWithText("Comenzar viaje").performClick()
        compose.esperarTexto("Viaje actual: en_curso")
        compose.onNodeWithText("Finalizar viaje").performClick()
        esperarQueSeVaya("Aeropuerto Taravella")
        assertFalse(ana.has("viajeActual"))
    }

    @Test
    fun ofertaRechazadaNoDejaViajeYUnaVencidaMuestraElError() {
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Fuera de línea")
        push("oferta_viaje", 11)
        compose.esperarTexto("Destino: a indicar")
        compose.onNodeWithText("Rechazar").performClick()
        esperarQueSeVaya("Bv. San Juan 50")
        // Index 1 of the server's offer list is expected to be offer 11; an aceptada of false
        // records the rejection.
        assertEquals(false, backend.servidor.lista("ofertas")[1].get("aceptada"))
        push("oferta_viaje", 12)
        compose.esperarTexto("Origen: Plaza España")
        compose.onNodeWithText("Aceptar").performClick()
        // Accepting offer 12 yields this error instead of a trip.
        compose.esperarTexto("La oferta ya no está disponible.")
        assertFalse(ana.has("viajeActual"))
    }

    @Test
    fun ofertaVencidaSaleDeLaPantalla() {
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Fuera de línea")
        push("oferta_viaje", 10)
        compose.esperarTexto("Origen: Av. Colón 1200")
        push("oferta_vencida", 10)
        esperarQueSeVaya("Av. Colón 1200")
    }

    @Test
    fun conLaActividadDetenidaLaOfertaLlegaPorNotificacionQueAbreMainActivity() {
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Fuera de línea")
        // CREATED stops the activity, so the pushes that follow are shown as notifications.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        push("oferta_viaje", 10)
        // An expiry for an older offer leaves the newer offer's notification.
        push("oferta_viaje", 11)
        push("oferta_vencida", 10)
        val notificaciones = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless exactly one notification is left, the one for offer 11.
        val notificacion = shadowOf(notificaciones).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(notificacion.contentIntent).savedIntent.component!!.className)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Resuming shows offer 11, whose origin is Bv. San Juan 50.
        compose.esperarTexto("Origen: Bv. San Juan 50")
    }
}
