package ru.galsatra.nsp.android

import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.PeerConnection
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import kotlin.coroutines.resume

private suspend fun PeerConnection.getStatsReport(): RTCStatsReport = suspendCancellableCoroutine { continuation ->
    getStats { report ->
        if (continuation.isActive) {
            continuation.resume(report)
        }
    }
}

private fun RTCStats.toAndroidCallAudioStatsReport(): AndroidCallAudioStatsReport =
    AndroidCallAudioStatsReport(
        id = id,
        type = type,
        timestampMillis = (timestampUs / 1_000.0).toLong(),
        members = members
    )
