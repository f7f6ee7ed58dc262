/*
 * Drives the basic data form that a driver without data sees after signing in by phone, using the
 * completar helper. It checks three outcomes: saved data that outlasts a relaunch, an empty field
 * that leaves the server record untouched, and the area list retried after a failed load.
 */
package ar.com.ralletec.conductor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatosBasicosTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the user is signed out and a fresh server
     * runs before MainActivity launches.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun completar(apellido: String) {
        // The app files this number under +5493519990000, the key the empty-field test reads back.
        compose.ingresar("351 999 0000")
        compose.esperarTexto("Villa Carlos Paz")
        compose.onNodeWithText("Nombres").performTextInput("Juan")
        compose.onNodeWithText("Apellido").performTextInput(apellido)
        compose.onNodeWithText("Correo electrónico").performTextInput("juan@ejemplo.com")
        compose.onNodeWithText("Fecha de nacimiento").performTextInput("1988-02-03")
        compose.onNodeWithText("Villa Carlos Paz").performScrollTo().performClick()
        compose.onNodeWithText("Continuar").performScrollTo().performClick()
    }

    @Test
    fun conductorNuevoCompletaSusDatosYLuegoEntraDirectoAInicio() {
        completar("Pérez")
        compose.esperarTexto("Inicio")
        compose.activityRule.scenario.recreate()
        compose.esperarTexto("Juan Pérez")
    }

    @Test
    fun unCampoVacioNoEnviaNada() {
        completar("")
        compose.esperarTexto("Completá todos tus datos")
        assertFalse(backend.servidor.conductor("+5493519990000")!!.has("nombres"))
    }

    @Test
    fun siLasAreasNoCarganReintentarLasLista() {
        // remove returns the area data, so it can be put back before the retry and the second load
        // succeeds.
        val areas = backend.servidor.datos.remove("areas")
        compose.ingresar("351 999 0000")
        compose.esperarTexto("Reintentar cargar áreas")
        backend.servidor.datos.put("areas", areas)
        compose.onNodeWithText("Reintentar cargar áreas").performScrollTo().performClick()
        compose.esperarTexto("Villa Carlos Paz")
    }
}
