/*
 * On dispose, clears the active message thread registered for the given key; a null key does
 * nothing.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.galsatra.nsp.android.NspRuntimeEvents

class ActiveThreadDisposable(private val activeThreadKey: String?) : DisposableEffectResult {
    override fun dispose() {
        if (activeThreadKey != null) {
            NspRuntimeEvents.clearActiveMessageThread(activeThreadKey)
        }
    }
}
