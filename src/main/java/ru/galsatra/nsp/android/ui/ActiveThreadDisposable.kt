package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.galsatra.nsp.android.NspRuntimeEvents

class ActiveThreadDisposable(activeThreadKey: String?) : DisposableEffectResult {
    private val activeThreadKey: String?

    init {
        this.activeThreadKey = activeThreadKey
    }

    /**
     * Clears the active thread only when a key was given; a null key does nothing on dispose.
     */
    public override fun dispose() {
        val activeThreadKey = activeThreadKey
        if (activeThreadKey != null) {
            NspRuntimeEvents.clearActiveMessageThread(activeThreadKey)
        }
    }
}
