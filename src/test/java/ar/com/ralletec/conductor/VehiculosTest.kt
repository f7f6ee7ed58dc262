/*
 * Tests the vehicle list: adding two vehicles, their order by domain, editing one, and that a
 * vehicle without a domain is not saved. agregar waits for the list and the new domain only when a
 * domain was typed, since an empty one keeps the form open with its error.
 */
package ar.com.ralletec.conductor

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehiculosTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun abrirMisVehiculos() {
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Mis vehículos")
        compose.onNodeWithText("Mis vehículos").performScrollTo().performClick()
        compose.esperarTexto("AB 123 CD")
    }

    private fun agregar(dominio: String, marca: String, modelo: String) {
        compose.onNodeWithText("Agregar vehículo", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Dominio").performTextInput(dominio)
        compose.onNodeWithText("Marca").performTextInput(marca)
        compose.onNodeWithText("Modelo").performTextInput(modelo)
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        if (dominio.isNotEmpty()) {
            compose.esperarTexto("Mis vehículos")
            compose.esperarTexto(dominio)
        }
    }

    @Test
    fun agregaDosVehiculosListadosPorDominioYEditaUno() {
        abrirMisVehiculos()
        agregar("AD 999 ZZ", "Chevrolet", "Onix")
        agregar("AC 111 BB", "Peugeot", "208")
        // The server starts with AA 000 AA, AB 123 CD and AE 456 FG. AD was added before AC, so
        // vertical positions in ascending order prove the list sorts by domain, not by insertion.
        val dominios = listOf("AA 000 AA", "AB 123 CD", "AC 111 BB", "AD 999 ZZ", "AE 456 FG")
        val alturas = dominios.map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(alturas.sorted(), alturas)

        compose.onNodeWithText("AC 111 BB").performScrollTo().performClick()
        // Once cleared, the field no longer matches 208, so it is found again by its Modelo label.
        compose.onNodeWithText("208").performTextClearance()
        compose.onNodeWithText("Modelo").performTextInput("2008")
        // onNode needs exactly one toggleable node; turning it on is what makes Con GNC appear
        // below.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        compose.esperarTexto("Peugeot · 2008")
        compose.esperarTexto("Con GNC")
    }

    @Test
    fun sinDominioNoGuardaNada() {
        abrirMisVehiculos()
        agregar("", "Chevrolet", "Onix")
        compose.esperarTexto("Completá dominio, marca y modelo.")
        // Three is the count the server starts with, so the list grew by none.
        assertEquals(3, backend.servidor.lista("vehiculos").size)
    }
}
