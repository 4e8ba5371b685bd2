package ru.galsatra.nsp.android

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

/**
 * Telecom's entry point for the app's self-managed phone account: each incoming call that
 * NspTelecomBridge reports gets its NspCallConnection here.
 */
class NspConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection = NspCallConnection(
        context = applicationContext,
        callId = request.extras.getString(NspTelecomBridge.EXTRA_CALL_ID).orEmpty(),
        remoteNumber = request.extras.getString(NspTelecomBridge.EXTRA_REMOTE_NUMBER).orEmpty(),
    )
}
