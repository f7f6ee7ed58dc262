/*
 * Keeps the current offer as Compose state, so readers recompose when it changes, plus a volatile
 * flag for whether the activity is visible.
 */
package ar.com.ralletec.conductor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object OfertaViajeStore {
    var ofertaId by mutableStateOf<Long?>(null)
    var venceEnUtc by mutableStateOf<String?>(null)

    @Volatile
    var actividadVisible = false
}
