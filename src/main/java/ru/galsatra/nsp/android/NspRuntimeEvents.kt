package ru.galsatra.nsp.android

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Process-wide signals between the background sync and the screens: the local timeline changed,
 * and which message thread is open on screen (its incoming SMS are not notified).
 */
object NspRuntimeEvents {
    // One pending signal is enough: every signal reloads the whole timeline.
    private val timelineSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    @Volatile
    private var activeMessageThreadKey: String? = null

    val timelineChanged: Flow<Unit> = timelineSignals

    fun notifyTimelineChanged() {
        timelineSignals.tryEmit(Unit)
    }

    fun setActiveMessageThread(threadKey: String) {
        activeMessageThreadKey = threadKey
    }

    // Clears only the thread it names, so a thread opened since then stays active.
    fun clearActiveMessageThread(threadKey: String) {
        if (activeMessageThreadKey == threadKey) {
            activeMessageThreadKey = null
        }
    }

    fun shouldSuppressIncomingSmsNotification(threadKey: String): Boolean =
        threadKey == activeMessageThreadKey
}
