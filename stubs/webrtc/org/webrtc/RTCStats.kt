// Stand-in for Android's WebRTC (org.webrtc): the real library is a native media engine with a
// microphone and a speaker behind it, built for Android devices, which this JVM can't load. It holds
// only the members the app calls (README, "WebRTC stand-in").
package org.webrtc

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
