package com.taldero.calls

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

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
    private val answered: Ref.BooleanRef,
    private val lease: AuthorizedCallLease,
    private val pendingPeer: ArrayList<JSONObject>,
    private val connected: Ref.BooleanRef,
    private val current: Long,
) {
    suspend fun CoroutineScope.run() {
        var cursor = cursor
        // Tracks the last successful poll so failed polls only end the call after 20 s without
        // one; e.g. failures at 5 s and 19 s are ignored, one at 21 s fails the call.
        var lastPoll = SystemClock.elapsedRealtime()
        while (isActive && !coordinator.done.isCompleted) {
            try {
                val page = coordinator.port.poll(cursor)
                // The cursor advances right after the poll, so this page's signals are not fetched
                // again on the next pass.
                cursor = page.cursor
                lastPoll = SystemClock.elapsedRealtime()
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
                        "answer" -> if (outgoing && !answered.element) {
                            // Only the first accepted answer on an outgoing call is handled;
                            // selection must report phase connected with this sender as
                            // selected_device, otherwise the answer is skipped and another
                            // device's answer may still win.
                            val selection = withTimeout(5_000) { selectionStep(coordinator, lease) }
                            if (selection.optString("phase") != "connected" ||
                                selection.optString("selected_device") != peerDevice
                            ) continue
                            lease.renewAdmission(selection)
                            // Pinning the peer here makes the peer check above drop every other
                            // device from now on.
                            coordinator.port.selectPeerDevice(peerDevice)
                            withTimeout(10_000) { connectedStep(coordinator, e) }
                            // answered is set only after connectedStep finishes within 10 s, so a
                            // timeout leaves candidates buffered.
                            answered.element = true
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
                            if (outgoing && !answered.element) {
                                if (pendingPeer.size >= 128) return failCall(coordinator, current, "too-many-candidates")
                                pendingPeer += e
                            } else coordinator.transport?.candidate(candidate)
                        }
                        "end" -> failCall(coordinator, current, "remote-ended")
                    }
                }
            } catch (ex: CancellationException) { throw CancellationException() }
            catch (gap: CallSignalGap) { return failCall(coordinator, current, "signalling-gap") }
            catch (lost: CallAuthorizationLost) { return failCall(coordinator, current, "permission-lost") }
            catch (ex: Exception) {
                if (SystemClock.elapsedRealtime() - lastPoll >= 20_000) failCall(coordinator, current, "signalling-unavailable")
            }
            // Polls every 500 ms while connecting and every 2 s once connected.
            delay(if (connected.element) 2_000 else 500)
        }
    }
}
