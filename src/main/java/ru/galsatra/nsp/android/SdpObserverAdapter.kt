/*
 * Implements every SdpObserver callback as a no-op, so subclasses override only the callbacks they
 * need.
 */
package ru.galsatra.nsp.android

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String) = Unit
    override fun onSetFailure(error: String) = Unit
}
