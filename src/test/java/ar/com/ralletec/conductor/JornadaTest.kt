/*
 * Tests the driver's shift. Choosing a vehicle goes online and starts ServicioUbicacionJornada
 * with the shift id, and a relaunch starts it again. One run of the service reports the GPS fix to
 * the server, and ending the shift stops the service and clears jornadaActual. Two more cases
 * cover the service without background location permission and a driver with no enabled vehicle.
 * Location and notification permissions are granted for each test.
 */
package ar.com.ralletec.conductor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JornadaTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val aplicacion = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the current server record and polls see new values; !! fails
     * the test if the record is missing.
     */
    private val ana get() = backend.servidor.conductor("+5493515550123")!!

    @Before
    fun permisos() = shadowOf(aplicacion).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.FOREGROUND_SERVICE_LOCATION,
    )

    @Test
    fun enLineaReportaLaUbicacionYFueraDeLineaCierraLaJornada() {
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Seleccionar vehículo")
        compose.onNodeWithText("Seleccionar vehículo", substring = true).performClick()
        compose.esperarTexto("AB 123 CD")
        compose.onNodeWithText("AB 123 CD", substring = true).performClick()
        compose.esperarTexto("En línea con AB 123 CD, Toyota Etios")
        val jornadaId = ana.getJSONObject("jornadaActual").getLong("jornadaId")
        // Robolectric's nextStartedService takes the intent off the queue, so the later call sees
        // only the start made by the relaunch.
        val intencion = shadowOf(aplicacion).nextStartedService
        assertEquals(jornadaId, intencion.getLongExtra("jornada_id", 0))

        // A new launch with the shift open starts the location reports again.
        compose.activityRule.scenario.recreate()
        compose.esperarTexto("En línea con AB 123 CD")
        assertEquals(jornadaId, shadowOf(aplicacion).nextStartedService.getLongExtra("jornada_id", 0))

        // Sets a GPS fix at -31.42, -64.18 for the service to read; the wait below passes once the
        // server holds latitude -31.42.
        val ubicacion = aplicacion.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(ubicacion).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -31.42
            longitude = -64.18
        })
        // Runs onStartCommand on a service built from the intent of the first start, with flags 0
        // and start id 1.
        Robolectric.buildService(ServicioUbicacionJornada::class.java, intencion).create().startCommand(0, 1)
        compose.waitUntil(5_000) { ana.getJSONObject("jornadaActual").optDouble("latitud") == -31.42 }

        compose.onNodeWithText("Finalizar jornada").performClick()
        compose.esperarTexto("Fuera de línea")
        assertEquals(ServicioUbicacionJornada::class.java.name, shadowOf(aplicacion).nextStoppedService.component!!.className)
        assertFalse(ana.has("jornadaActual"))
    }

    @Test
    fun sinPermisoEnSegundoPlanoElServicioPasaAPrimerPlanoAntesDeDetenerse() {
        shadowOf(aplicacion).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // A hand-built intent with only the two extras, so the service runs without the activity.
        val intencion = Intent().putExtra("id_token", "token").putExtra("jornada_id", 1L)
        val servicio = Robolectric.buildService(ServicioUbicacionJornada::class.java, intencion).create().startCommand(0, 1).get()
        // A foreground notification together with isStoppedBySelf shows the service called
        // startForeground and then stopped itself.
        assertNotNull(shadowOf(servicio).lastForegroundNotification)
        assertTrue(shadowOf(servicio).isStoppedBySelf)
    }

    @Test
    fun sinVehiculoHabilitadoMuestraElMensajeYNoAbreJornada() {
        // Marks every vehicle in the server data as not enabled, in place, before sign-in.
        backend.servidor.lista("vehiculos").forEach { it.put("habilitado", false) }
        compose.ingresar("351 555 0123")
        compose.esperarTexto("Seleccionar vehículo")
        compose.onNodeWithText("Seleccionar vehículo", substring = true).performScrollTo().performClick()
        compose.esperarTexto("No tenés vehículos habilitados.")
        assertFalse(ana.has("jornadaActual"))
    }
}
