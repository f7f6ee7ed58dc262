/*
 * Covers phone sign-in: an empty number sends no code, a new driver reaches the data form with its
 * FCM token registered, a returning session survives a relaunch, and a wrong code keeps the code
 * screen. Each sent code leaves one FirebaseAuth log entry, which is how codes are counted.
 */
package ar.com.ralletec.conductor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InicioSesionTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun sinUsuarioPideTelefonoYNoEnviaUnNumeroVacio() {
        compose.esperarTexto("Ingresá tu teléfono")
        compose.onNodeWithText("Enviar código").performClick()
        compose.esperarTexto("Ingresá tu número de teléfono.")
        assertEquals(0, ShadowLog.getLogsForTag("FirebaseAuth").size)
    }

    @Test
    fun conductorNuevoLlegaADatosBasicosYRegistraElTokenFcm() {
        Robolectric.setupService(MensajeriaConductorService::class.java).onNewToken("fcm-nuevo")
        compose.ingresar("351 999 0000")
        compose.esperarTexto("Tus datos")
        // optString gives an empty string until the field exists, and ?. gives null before the
        // record does, so the wait keeps polling until the token stored earlier arrives.
        compose.waitUntil(5_000) { backend.servidor.conductor("+5493519990000")?.optString("tokenFcm") == "fcm-nuevo" }
    }

    @Test
    fun conductorConDatosLlegaAInicioYAlVolverRecuperaLaSesionSinCodigo() {
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Inicio")
        compose.activityRule.scenario.recreate()
        compose.esperarTexto("Inicio")
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAuth").size)
    }

    @Test
    fun codigoIncorrectoQuedaEnCodigoConElError() {
        // Adds one to the sent code modulo 1,000,000 and pads it to six digits, so 041233 becomes
        // 041234 and 999999 becomes 000000: always a wrong code.
        compose.ingresar("351 555 0123") { "%06d".format((codigoEnviado().toInt() + 1) % 1_000_000) }
        compose.esperarTexto("El código no pudo verificarse")
        compose.onNodeWithText("Verificar").performClick()
        compose.esperarTexto("Ingresá el código")
    }
}
