/*
 * Suspends while the requester asks the content attached to it to scroll into view.
 */
package ar.com.ralletec.conductor

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun BringIntoViewRequester.bringFechaNacimientoIntoView() {
    bringIntoView()
}
