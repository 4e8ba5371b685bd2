/*
 * A self-managed Telecom connection for one NSP call, which registers with NspTelecomBridge and
 * starts out ringing. System answer, reject and disconnect callbacks are forwarded as intents to
 * NspCallActionService, which does the runtime work. On reject and disconnect the connection also
 * unregisters, marks itself disconnected and destroys itself at once, without waiting for the
 * service.
 */
package ru.galsatra.nsp.android

import android.content.Context
import android.net.Uri
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager

class NspCallConnection(
    private val context: Context,
    private val callId: String,
    private val remoteNumber: String,
) : Connection() {
    init {
        // In self-managed mode the app supplies its own call UI, which is why onShowIncomingCallUi
        // launches it.
        connectionProperties = PROPERTY_SELF_MANAGED
        audioModeIsVoip = true
        setAddress(Uri.fromParts("tel", remoteNumber, null), TelecomManager.PRESENTATION_ALLOWED)
        setCallerDisplayName(remoteNumber.ifBlank { "NSP" }, TelecomManager.PRESENTATION_ALLOWED)
        setRinging()
        // Registration happens last, after the address, display name and ringing state are set.
        NspTelecomBridge.register(callId, this)
    }

    override fun onAnswer() {
        answer()
    }

    override fun onAnswer(videoState: Int) {
        answer()
    }

    override fun onReject() {
        NspCallActionService.start(
            context,
            NspCallActionService.ACTION_REJECT,
            callId,
            remoteNumber,
        )
        // The connection unregisters before it is destroyed, while the service carries on the
        // reject for this call id asynchronously.
        NspTelecomBridge.unregister(callId, this)
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
    }

    override fun onDisconnect() {
        NspCallActionService.start(
            context,
            NspCallActionService.ACTION_HANGUP,
            callId,
            remoteNumber,
        )
        NspTelecomBridge.unregister(callId, this)
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }

    override fun onShowIncomingCallUi() {
        IncomingCallUiLauncher.launch(context, callId, remoteNumber, source = "telecom")
    }

    /**
     * Answering does not mark the call active here; the service calls NspTelecomBridge.setActive
     * only after the runtime accept succeeds.
     */
    private fun answer() {
        NspCallActionService.start(
            context,
            NspCallActionService.ACTION_ANSWER,
            callId,
            remoteNumber,
        )
    }
}
