/*
 * Runs one native call for CallService once Telecom has answered or activated it. run admits the
 * invitation, builds the media, answers the invitation's offer (incoming) or sends an invite and
 * waits for the first device the admission selects (outgoing), then keeps the call going with the
 * peer signal loop, the authorization watch, the connection watches, the stats sampler and the
 * probe time limit until stop completes done. Every failure goes through fail with the call's
 * generation token, so a late failure from an earlier call changes nothing. release sends the end
 * admission and end signal once, closes the media and reports the end.
 */
package com.taldero.calls

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.VideoSink

class CallCoordinator(
  private val context: Context,
  val port: CallPort,
  private val mode: String,
  private val onVideo: (Boolean, Boolean) -> Unit,
  private val onFailure: (String) -> Unit,
  private val onStatus: (String) -> Unit,
  private val policy: CallDiagnostics = CallDiagnostics(10_000, 7_200_000),
) {
  var transport: NativeCallMedia? = null
    private set
  val done = CompletableDeferred<Unit>()
  var stopReason = "user-ended"
    private set
  private val generation = CallGeneration()
  private val terminal = CallTerminalRelease(port)
  private var token: Long? = null
  private var lease: AuthorizedCallLease? = null
  private var userMuted = false
  private var systemMuted = false
  private var held = false

  // Only the live generation may fail the call; the first reason is the one reported.
  fun fail(current: Long, reason: String) {
    if (!generation.current(current) || done.isCompleted) return
    onFailure(reason)
    stop(reason)
  }

  // The first stop wins: its reason is kept and done completes, which ends run.
  fun stop(reason: String) {
    if (done.isCompleted) return
    stopReason = reason
    done.complete(Unit)
    onStatus("Llamada finalizada")
  }

  suspend fun run(invitation: Invitation, cursor: SignalCursor, pending: List<JSONObject>) = coroutineScope {
    if (done.isCompleted) return@coroutineScope
    val current = generation.begin()
    token = current
    val outgoing = port.outgoing
    val failure = ::fail
    try {
      onStatus(if (outgoing) "Llamando…" else "Conectando…")
      val accepted = admitInvitation(outgoing, invitation)
      val callLease = AuthorizedCallLease(invitation, port.deviceId, outgoing).also { lease = it }
      callLease.renewAdmission(accepted)
      val connected = AtomicBoolean()
      val answered = AtomicBoolean()
      var network: Job? = null
      val media = NativeCallMedia(
        context,
        event = { state ->
          when (state) {
            "connected" -> {
              connected.set(true)
              network?.cancel()
              onStatus("Llamada en curso")
            }
            "disconnected" -> if (connected.get()) {
              connected.set(false)
              onStatus("Reconectando…")
              network = launch { watchNetwork(connected, current, failure) }
            }
            "failed" -> fail(current, "connection-failed")
          }
        },
        localCandidate = { candidate -> launch { sendCandidate(callLease.invitation, candidate, current, failure) } },
        video = mode == "video",
        videoState = onVideo,
      )
      transport = media
      applyMute()
      if (outgoing) {
        val offer = offerSdp(accepted)
        port.signal(
          callLease.invitation,
          "invite",
          JSONObject()
            .put("mode", mode)
            .put("sdp", offer)
            .put("permit", callLease.invitation.permit)
            .put("lifetime", (invitation.expiresAt - System.currentTimeMillis()).coerceIn(1, 60_000)),
        )
        callLease.renewAdmission(port.admit("ring", callLease.invitation))
      } else {
        val answer = answerSdp(invitation, accepted)
        port.signal(callLease.invitation, "answer", JSONObject().put("sdp", answer).put("target", invitation.device))
        pending.forEach { media.candidate(it) }
      }
      val loop = PeerSignalLoop(cursor, this@CallCoordinator, callLease.invitation, outgoing, answered, callLease, ArrayList(), connected, current)
      launch { with(loop) { run() } }
      launch { AuthorizationWatch(this@CallCoordinator, outgoing, answered, callLease, current)(this) }
      launch { watchConnection(connected, current, failure) }
      launch { StatsSampler(this@CallCoordinator, policy, this)(this) }
      launch { ProbeTimeLimit(policy, this@CallCoordinator, current)() }
      done.await()
    } catch (error: CancellationException) {
      throw error
    } catch (_: CallAuthorizationLost) {
      fail(current, "permission-lost")
    } catch (_: Exception) {
      fail(current, "setup-failed")
    } finally {
      coroutineContext.cancelChildren()
    }
  }

  fun systemMute(muted: Boolean) {
    systemMuted = muted
    applyMute()
  }

  fun hold(value: Boolean) {
    held = value
    applyMute()
  }

  fun mute(value: Boolean) {
    userMuted = value
    applyMute()
  }

  private fun applyMute() {
    transport?.mute(userMuted || systemMuted || held)
  }

  // Ends the call once: end admission and, unless the peer ended it, the end signal; then the
  // media closes and the end is reported.
  suspend fun release(invitation: Invitation) = withContext(NonCancellable) {
    stop(stopReason)
    terminal.release(lease?.invitation ?: invitation, stopReason != "remote-ended")
    transport?.close()
    transport = null
    token?.let { generation.finish(it) }
    nativeEndedWithTimeout()
  }

  fun videoContext(): EglBase.Context? = transport?.eglContext

  fun attachVideo(local: VideoSink?, remote: VideoSink?) {
    transport?.attachVideo(local, remote)
  }

  fun muteCamera(muted: Boolean) {
    checkNotNull(transport).muteCamera(muted)
  }
}

/*
 * Outgoing invitations are checked and incoming ones accepted through the port, returning its
 * reply.
 */
private suspend fun CallCoordinator.admitInvitation(
  outgoing: Boolean,
  invitation: Invitation,
): JSONObject =
  port.admit(if (outgoing) "check" else "accept", invitation)

/*
 * Creates an offer SDP from the transport using the accepted reply's ice object.
 */
private suspend fun CallCoordinator.offerSdp(
  accepted: JSONObject,
): String =
  transport!!.offer(accepted.getJSONObject("ice"))

/*
 * Answers the invitation's SDP through the transport using the ice object from the accepted reply.
 */
private suspend fun CallCoordinator.answerSdp(
  invitation: Invitation,
  accepted: JSONObject,
): String =
  transport!!.answer(invitation.sdp, accepted.getJSONObject("ice"))

/*
 * Signals a candidate to the peer; any exception becomes a signalling-error failure for that
 * generation.
 */
private suspend fun CallCoordinator.sendCandidate(
  invitation: Invitation,
  candidate: JSONObject,
  current: Long,
  fail: (Long, String) -> Unit,
) {
  try {
    // Prefers the selected peer device, then a non-empty invitation device, else JSON null.
    val target = port.selectedPeerDevice
      ?: invitation.device.takeIf { value -> value.isNotEmpty() }
      ?: JSONObject.NULL
    port.signal(
      invitation,
      "candidate",
      JSONObject()
        .put("candidate", candidate)
        .put("target", target)
    )
  } catch (e: Exception) {
    fail(current, "signalling-error")
  }
}

/*
 * After forty-five seconds, fails the call with connection-timeout unless the shared connected
 * flag has been set.
 */
private suspend fun CallCoordinator.watchConnection(
  connected: AtomicBoolean,
  current: Long,
  fail: (Long, String) -> Unit,
) {
  delay(45_000)
  if (!connected.get()) {
    fail(current, "connection-timeout")
  }
}

/*
 * After twenty seconds, fails the call with network-lost unless the shared connected flag has been
 * set.
 */
private suspend fun CallCoordinator.watchNetwork(
  connected: AtomicBoolean,
  current: Long,
  fail: (Long, String) -> Unit,
) {
  delay(20_000)
  if (!connected.get()) {
    fail(current, "network-lost")
  }
}

/*
 * Sends a native-ended metrics event with the stop reason, a timestamp, zero media tracks and a
 * released owner.
 */
private suspend fun CallCoordinator.nativeEndedWithTimeout() {
  // A stalled report is abandoned after two seconds.
  withTimeoutOrNull(2_000L) {
    try {
      port.metrics(
        JSONObject()
          .put("type", "native-ended")
          .put("reason", stopReason)
          .put("at", System.currentTimeMillis())
          .put("mediaTracks", 0)
          .put("ownerReleased", true)
      )
    } catch (e: Exception) {
      // Reporting failures are ignored.
    }
  }
}

/**
 * Polls the signalling port for one invitation, keeps only signals for this call and peer, and
 * drives answer selection and candidate delivery; the answered, connected and pendingPeer holders
 * are shared with the caller and changed here.
 */
private class PeerSignalLoop(
    private val cursor: SignalCursor,
    private val coordinator: CallCoordinator,
    private val invitation: Invitation,
    private val outgoing: Boolean,
    private val answered: AtomicBoolean,
    private val lease: AuthorizedCallLease,
    private val pendingPeer: ArrayList<JSONObject>,
    private val connected: AtomicBoolean,
    private val current: Long,
) {
    suspend fun CoroutineScope.run() {
        var cursor = cursor
        // Tracks the last successful poll so failed polls and failed handling only end the call
        // after 20 s without one; e.g. failures at 5 s and 19 s are ignored, one at 21 s fails the
        // call.
        var lastPoll = SystemClock.elapsedRealtime()
        // A page whose handling threw is handled again on the next pass instead of being polled
        // past, so its remaining signals are not lost.
        var unhandled: SignalPage? = null
        while (isActive && !coordinator.done.isCompleted) {
            try {
                val page = unhandled ?: coordinator.port.poll(cursor).also { lastPoll = SystemClock.elapsedRealtime() }
                unhandled = page
                // The cursor advances right after the poll, so this page's signals are not fetched
                // again on the next pass.
                cursor = page.cursor
                for (signal in page.signals) {
                    val e = signal.content
                    if (e.optString("call_id") != invitation.id) continue
                    val peerDevice = e.optString("device")
                    // Incoming calls accept only the inviting device; outgoing calls accept any
                    // device until a peer is selected, then only that one.
                    if (!outgoing && peerDevice != invitation.device) continue
                    if (outgoing && coordinator.port.selectedPeerDevice != null &&
                        peerDevice != coordinator.port.selectedPeerDevice
                    ) continue
                    // A signal with a non-null target is skipped unless it names this device;
                    // untargeted signals pass.
                    if (e.has("target") && !e.isNull("target") &&
                        e.optString("target") != coordinator.port.deviceId
                    ) continue
                    when (e.optString("kind")) {
                        "answer" -> if (outgoing && !answered.get()) {
                            // Only the first accepted answer on an outgoing call is handled;
                            // selection must report phase connected with this sender as
                            // selected_device, otherwise the answer is skipped and another
                            // device's answer may still win.
                            val selection = withTimeoutOrNull(5_000) { AdmissionCheck(coordinator, lease)() } ?: throw TimeoutException()
                            if (selection.optString("phase") != "connected" ||
                                selection.optString("selected_device") != peerDevice
                            ) continue
                            lease.renewAdmission(selection)
                            // Pinning the peer here makes the peer check above drop every other
                            // device from now on.
                            coordinator.port.selectPeerDevice(peerDevice)
                            withTimeoutOrNull(10_000) { SendRemoteAnswer(coordinator, e)() } ?: throw TimeoutException()
                            // answered is set only after SendRemoteAnswer finishes within 10 s, so a
                            // timeout leaves candidates buffered.
                            answered.set(true)
                            // Flush candidates buffered from the selected peer before the answer arrived.
                            val matching = pendingPeer.filter { it.optString("device") == peerDevice }
                            matching.forEach { coordinator.transport?.candidate(it.getJSONObject("candidate")) }
                            // The whole buffer is emptied, so candidates from devices that were
                            // not selected are discarded.
                            pendingPeer.clear()
                        }
                        "candidate" -> {
                            val candidate = e.optJSONObject("candidate") ?: continue
                            // Before an outgoing call is answered, candidates are buffered up to
                            // 128 entries; the 129th fails the call, while after answering they go
                            // straight to the transport.
                            if (outgoing && !answered.get()) {
                                if (pendingPeer.size >= 128) return coordinator.fail(current, "too-many-candidates")
                                pendingPeer += e
                            } else coordinator.transport?.candidate(candidate)
                        }
                        "end" -> coordinator.fail(current, "remote-ended")
                    }
                }
                unhandled = null
            } catch (ex: CancellationException) { throw ex }
            catch (gap: CallSignalGap) { return coordinator.fail(current, "signalling-gap") }
            catch (lost: CallAuthorizationLost) { return coordinator.fail(current, "permission-lost") }
            catch (ex: Exception) {
                if (SystemClock.elapsedRealtime() - lastPoll >= 20_000) coordinator.fail(current, "signalling-unavailable")
            }
            // Polls every 500 ms while connecting and every 2 s once connected.
            delay(if (connected.get()) 2_000 else 500)
        }
    }
}
