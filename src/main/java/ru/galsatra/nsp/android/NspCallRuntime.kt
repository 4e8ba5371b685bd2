/*
 * Runs the call lifecycle for the Android app. Each call entry point reads the stored device
 * config, builds an HttpBackendClient, and accepts, creates or fetches a call session on the
 * backend. It then hands the session's primary media descriptor to one lazily created
 * AndroidWebRtcRelayEngine that all calls share. Teardown closes local media before the backend
 * request. A missing config or media descriptor aborts with IllegalStateException from error().
 */
package ru.galsatra.nsp.android

import android.content.Context
import ru.galsatra.nsp.android.core.network.CallSessionSnapshot
import ru.galsatra.nsp.android.core.network.HttpBackendClient
import ru.galsatra.nsp.android.core.network.MediaConnectionDescriptor
import ru.galsatra.nsp.android.core.storage.AndroidDeviceConfigStore

object NspCallRuntime {
    /**
     * Volatile so that the lock-free read in engine() sees an engine that was fully wired under
     * the lock.
     */
    @Volatile
    private var webRtcRelayEngine: AndroidWebRtcRelayEngine? = null
    /**
     * These listeners are read each time an event fires, so they can be set or replaced after the
     * engine exists. When a listener is null, its events are dropped.
     */
    @Volatile
    var onMediaInterrupted: ((callSessionId: String, reason: String) -> Unit)? = null
    @Volatile
    var onMediaRestored: ((callSessionId: String) -> Unit)? = null

    suspend fun acceptIncomingCall(
        context: Context,
        callId: String,
    ): CallSessionSnapshot {
        val appContext = context.applicationContext
        // When the device is unregistered, this throws before any backend request is sent.
        val config = AndroidDeviceConfigStore(appContext).current()
            ?: error("Устройство не зарегистрировано")
        val backendClient = HttpBackendClient(
            baseUrl = config.backendBaseUrl,
            bearerToken = config.authToken,
            tlsPins = config.tlsPins,
        )
        val accepted = backendClient.acceptCallSession(callId)
        val descriptor = accepted.mediaConnection?.primary
            ?: error("Backend не вернул media_connection для вызова")
        joinMedia(
            context = appContext,
            callSessionId = accepted.id,
            backendBaseUrl = config.backendBaseUrl,
            tlsPins = config.tlsPins,
            descriptor = descriptor,
        )
        // Returns a snapshot fetched after the join instead of the accept response, so the caller
        // sees the session state that follows the media join.
        return backendClient.getCallSession(callId)
    }

    suspend fun startOutgoingCall(
        context: Context,
        remoteNumber: String,
        onCreated: suspend (CallSessionSnapshot) -> Unit = {},
    ): CallSessionSnapshot {
        val appContext = context.applicationContext
        val config = AndroidDeviceConfigStore(appContext).current()
            ?: error("Устройство не зарегистрировано")
        val backendClient = HttpBackendClient(
            baseUrl = config.backendBaseUrl,
            bearerToken = config.authToken,
            tlsPins = config.tlsPins,
        )
        val created = backendClient.createOutgoingCallSession(remoteNumber)
        // Runs before the descriptor check and the media join, so the caller gets the session even
        // if media setup then throws.
        onCreated(created)
        val descriptor = created.mediaConnection?.primary
            ?: error("Backend не вернул media_connection для исходящего вызова")
        joinMedia(
            context = appContext,
            callSessionId = created.id,
            backendBaseUrl = config.backendBaseUrl,
            tlsPins = config.tlsPins,
            descriptor = descriptor,
        )
        // Refetched by created.id because the caller supplied only a number, not an id.
        return backendClient.getCallSession(created.id)
    }

    suspend fun rejoinMedia(
        context: Context,
        callId: String,
    ): CallSessionSnapshot {
        val appContext = context.applicationContext
        val config = AndroidDeviceConfigStore(appContext).current()
            ?: error("Устройство не зарегистрировано")
        val backendClient = HttpBackendClient(
            baseUrl = config.backendBaseUrl,
            bearerToken = config.authToken,
            tlsPins = config.tlsPins,
        )
        val snapshot = backendClient.getCallSession(callId)
        val descriptor = snapshot.mediaConnection?.primary
            ?: error("Backend не вернул media_connection для вызова")
        joinMedia(
            context = appContext,
            callSessionId = snapshot.id,
            backendBaseUrl = config.backendBaseUrl,
            tlsPins = config.tlsPins,
            descriptor = descriptor,
        )
        // Fires only after joinMedia returns without throwing. It is independent of any restored
        // event the engine forwards through its own callback.
        onMediaRestored?.invoke(snapshot.id)
        return snapshot
    }

    suspend fun rejectCall(
        context: Context,
        callId: String,
    ): CallSessionSnapshot {
        // Media is closed first, so local audio stops even if the backend request then fails.
        closeMedia(callId)
        return context.backendClient().rejectCallSession(callId)
    }

    suspend fun hangupCall(
        context: Context,
        callId: String,
    ): CallSessionSnapshot {
        closeMedia(callId)
        return context.backendClient().hangupCallSession(callId)
    }

    fun closeMedia(callId: String) {
        // This is a no-op when no call has joined media yet, because the engine is then still
        // null.
        webRtcRelayEngine?.close(callId)
    }

    fun setMicrophoneMuted(
        callId: String,
        isMuted: Boolean,
    ) {
        webRtcRelayEngine?.setMicrophoneMuted(callId, isMuted)
    }

    suspend fun audioQualitySnapshot(callId: String): AndroidCallAudioQualitySnapshot? {
        return webRtcRelayEngine?.audioQualitySnapshot(callId)
    }

    private suspend fun joinMedia(
        context: Context,
        callSessionId: String,
        backendBaseUrl: String,
        tlsPins: List<String>,
        descriptor: MediaConnectionDescriptor,
    ) {
        engine(context.applicationContext).join(
            callId = callSessionId,
            backendBaseUrl = backendBaseUrl,
            tlsPins = tlsPins,
            descriptor = descriptor,
        )
    }

    /**
     * Like the entry points, this rereads the device config on every call instead of caching it.
     */
    private suspend fun Context.backendClient(): HttpBackendClient {
        val config = AndroidDeviceConfigStore(applicationContext).current()
            ?: error("Устройство не зарегистрировано")
        return HttpBackendClient(
            baseUrl = config.backendBaseUrl,
            bearerToken = config.authToken,
            tlsPins = config.tlsPins,
        )
    }

    // Lazily creates the shared relay engine (double-checked under the object lock).
    private fun engine(context: Context): AndroidWebRtcRelayEngine {
        // The lock-free fast path for every call after the first.
        webRtcRelayEngine?.let { return it }
        return synchronized(this) {
            // The re-check inside the lock lets two concurrent first callers end up with a single
            // engine. The engine receives the application context, not the caller's context.
            webRtcRelayEngine ?: AndroidWebRtcRelayEngine(context.applicationContext).also { engine ->
                engine.onMediaInterrupted = { callSessionId, reason ->
                    onMediaInterrupted?.invoke(callSessionId, reason)
                }
                engine.onMediaRestored = { callSessionId ->
                    onMediaRestored?.invoke(callSessionId)
                }
                // Published only after both callbacks are set, so the fast path never returns an
                // engine without them.
                webRtcRelayEngine = engine
            }
        }
    }
}
