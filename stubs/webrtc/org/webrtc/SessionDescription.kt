// Stand-in for Android's WebRTC (org.webrtc): the real library is a native media engine with a
// microphone and a speaker behind it, built for Android devices, which this JVM can't load. It holds
// only the members the app calls (README, "WebRTC stand-in").
package org.webrtc

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)
