package ru.galsatra.nsp.android

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Joins NSP calls to Android's Telecom: incoming calls are reported on the app's self-managed
 * phone account, and the connection NspConnectionService creates for each call is kept by its id.
 */
object NspTelecomBridge {
    internal const val EXTRA_CALL_ID = "ru.galsatra.nsp.android.telecom.CALL_ID"
    internal const val EXTRA_REMOTE_NUMBER = "ru.galsatra.nsp.android.telecom.REMOTE_NUMBER"
    private const val LOG_TAG = "NSPTelecom"
    private val connections = ConcurrentHashMap<String, Connection>()

    fun register(callId: String, connection: Connection) {
        connections[callId] = connection
    }

    // Removes the entry only while it still holds this connection.
    fun unregister(callId: String, connection: Connection) {
        connections.remove(callId, connection)
    }

    /**
     * A failure is logged and swallowed: the call still rings through the app's own screen and
     * notification.
     */
    fun reportIncomingCall(context: Context, callId: String, remoteNumber: String) {
        runCatching {
            val telecom = context.getSystemService(TelecomManager::class.java)!!
            val handle = phoneAccountHandle(context)
            telecom.registerPhoneAccount(
                PhoneAccount.builder(handle, "NSP")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build(),
            )
            telecom.addNewIncomingCall(
                handle,
                Bundle().apply {
                    putString(EXTRA_CALL_ID, callId)
                    putString(EXTRA_REMOTE_NUMBER, remoteNumber)
                },
            )
        }.onFailure { error ->
            Log.w(LOG_TAG, "incoming call report failed call=$callId err=${error.message}", error)
        }
    }

    fun setActive(callId: String) {
        connections[callId]?.setActive()
    }

    fun disconnect(callId: String?, cause: Int, reason: String) {
        val connection = callId?.let(connections::remove) ?: return
        connection.setDisconnected(DisconnectCause(cause, reason))
        connection.destroy()
    }

    private fun phoneAccountHandle(context: Context) =
        PhoneAccountHandle(ComponentName(context, NspConnectionService::class.java), "nsp")
}
