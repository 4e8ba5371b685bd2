/*
 * Watches one call's WebRTC peer connection and turns its state changes into three signals. The
 * connected deferred completes on the first CONNECTED or COMPLETED state. It fails with an
 * IOException if the connection fails or closes before that. After the first connection, drops
 * call onMediaInterrupted with a reason, and further connected states call onMediaRestored. ICE
 * state and peer connection state feed the same logic, so either one may report first. All other
 * observer callbacks are ignored.
 */
package ru.galsatra.nsp.android

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

internal class RelayPeerConnectionObserver(
  private val callId: String,
  private val onMediaInterrupted: (String) -> Unit,
  private val onMediaRestored: () -> Unit,
) : PeerConnection.Observer {
  val connected = CompletableDeferred<Unit>()
  /**
   * This flag is set once and never cleared. It decides whether a failure counts as a connect
   * error or a mid-call interruption.
   */
  private var hasReportedConnected = false

  override fun onIceCandidate(candidate: IceCandidate) = Unit

  override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

  override fun onAddStream(stream: MediaStream) = Unit

  override fun onRemoveStream(stream: MediaStream) = Unit

  override fun onDataChannel(dataChannel: DataChannel) = Unit

  override fun onRenegotiationNeeded() = Unit

  override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit

  override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

  override fun onTrack(transceiver: RtpTransceiver) = Unit

  override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

  override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
    Log.i("NSPWebRTC", "webrtc ice state call=$callId state=${state.name.lowercase()}")
    when (state) {
      PeerConnection.IceConnectionState.CONNECTED,
      PeerConnection.IceConnectionState.COMPLETED,
      -> reportConnected()
      PeerConnection.IceConnectionState.DISCONNECTED -> if (hasReportedConnected) onMediaInterrupted("ice-disconnected")
      PeerConnection.IceConnectionState.FAILED,
      PeerConnection.IceConnectionState.CLOSED,
      -> if (hasReportedConnected && state == PeerConnection.IceConnectionState.FAILED) onMediaInterrupted("ice-failed") else connected.completeExceptionally(IOException("WebRTC ICE ${state.name.lowercase()}"))
      else -> Unit
    }
  }

  override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit

  override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
    Log.i("NSPWebRTC", "webrtc state call=$callId state=${newState.name.lowercase()}")
    when (newState) {
      PeerConnection.PeerConnectionState.CONNECTED -> reportConnected()
      PeerConnection.PeerConnectionState.DISCONNECTED -> if (hasReportedConnected) onMediaInterrupted("peer-disconnected")
      PeerConnection.PeerConnectionState.FAILED -> if (hasReportedConnected) onMediaInterrupted("peer-failed") else connected.completeExceptionally(IOException("WebRTC ${newState.name.lowercase()}"))
      // A close after the connection was reported raises no interruption.
      PeerConnection.PeerConnectionState.CLOSED -> if (!hasReportedConnected) connected.completeExceptionally(IOException("WebRTC ${newState.name.lowercase()}"))
      else -> Unit
    }
  }

  /**
   * Only the first call completes the deferred. Every later call invokes onMediaRestored,
   * including the second source reporting CONNECTED after the first did, or ICE moving from
   * CONNECTED to COMPLETED.
   */
  private fun reportConnected() {
    if (hasReportedConnected) {
      onMediaRestored()
      return
    }
    hasReportedConnected = true
    connected.complete(Unit)
  }
}
