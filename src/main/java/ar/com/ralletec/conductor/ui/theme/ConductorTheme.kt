/*
 * Wraps the app's content in MaterialTheme, always with a light scheme. The wallpaper scheme needs
 * both the flag and API level S. Any other case, including dynamicColor true on an older device,
 * falls back to a fixed palette whose text colour on background and surface is TextoPrincipal.
 */
package ar.com.ralletec.conductor.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import ar.com.ralletec.conductor.TextoPrincipal

/**
 * Tema de la app. With dynamicColor on Android 12+ the colours come from the wallpaper.
 */
@Composable
fun ConductorTheme(dynamicColor: Boolean, content: @Composable () -> Unit) {
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        dynamicLightColorScheme(LocalContext.current)
    } else {
        lightColorScheme(
            primary = Color(0xFF1565C0),
            secondary = Color(0xFF2E7D32),
            error = Color(0xFFC62828),
            onBackground = TextoPrincipal,
            onSurface = TextoPrincipal,
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
