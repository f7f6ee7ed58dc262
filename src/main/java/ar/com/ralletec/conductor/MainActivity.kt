/*
 * Hosts the app's Compose UI, passing it a FirebaseAuthenticationService created in onCreate. It
 * also keeps OfertaViajeStore.actividadVisible true only between onStart and onStop, so the
 * messaging service knows whether the screen is showing.
 */
package ar.com.ralletec.conductor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import ar.com.ralletec.conductor.ui.theme.ConductorTheme

class MainActivity : ComponentActivity() {
    private lateinit var firebaseAuthenticationService: FirebaseAuthenticationService

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        firebaseAuthenticationService = FirebaseAuthenticationService()

        enableEdgeToEdge()
        setContent {
            ConductorTheme(dynamicColor = false) {
                ConductorApp(firebaseAuthenticationService, this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        OfertaViajeStore.actividadVisible = true
    }

    override fun onStop() {
        OfertaViajeStore.actividadVisible = false
        super.onStop()
    }
}
