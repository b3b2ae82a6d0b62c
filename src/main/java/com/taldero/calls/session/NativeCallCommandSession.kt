/*
 * Runs a versioned JSON command protocol between a web frame and a native call handoff.
 * connectVerifiedOrigin opens a channel epoch and sends a hello, and receive then checks each
 * envelope and learns the frame epoch. It runs each accepted command in a coroutine on the given
 * scope and reports the outcome through project. Shared state includes the active call, its
 * binding to the frame and channel, the startup deadline and a revision counter, and async steps
 * recheck these before reporting. The host must call confirmPresented within ten seconds of accept
 * or start, report phases through publish, and call close to release the handoff.
 */
package com.taldero.calls.session

import com.taldero.calls.Invitation
import java.io.Closeable
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class NativeCallCommandSession(
    private val scope: CoroutineScope,
    private val handoff: NativeCallHandoff,
    private val send: (String) -> Unit,
    private val onOwned: suspend (NativeOwnedIncomingCall) -> Unit,
    private val onStop: () -> Unit,
    private val onMute: (Boolean) -> Unit,
    private val onPresent: () -> Unit,
    private val expectedOrigin: String = "https://www.callhost.example"
) : Closeable {
    /**
     * Random epoch created by each connectVerifiedOrigin; receive drops every message until it is
     * set.
     */
    private var channel: String? = null
    /**
     * Frame epoch adopted from the first hello-ack or command on the current channel.
     */
    private var frame: String? = null
    /**
     * Outbound message counter, restarted for each new channel or frame.
     */
    private var sequence = 0L
    private var projected = false
    private var closed = false
    /**
     * Highest inbound commandSequence accepted on the current frame.
     */
    private var commandSequence = 0L
    private var active: NativeOwnedIncomingCall? = null
    private var activeFrame: String? = null
    private var activeChannel: String? = null
    private var startup: Job? = null
    /**
     * System.nanoTime value after which an unpresented call may no longer be presented.
     */
    private var startupDeadline = 0L
    private var presented = false
    private var phase = "ended"
    /**
     * One-time nonce a restore command must echo; it is offered only while a call is active.
     */
    private var challenge: String? = null
    /**
     * Bumped by detach and revoke so that coroutines started earlier can tell their context is
     * stale.
     */
    private var revision = 0L

    init {
        val origin = URI(expectedOrigin)
        require(origin.scheme == "https" && origin.host != null && origin.port == -1 && origin.rawPath.isNullOrEmpty() && origin.rawQuery == null && origin.rawFragment == null && origin.rawUserInfo == null)
        projected = true
    }

    /**
     * Requires an exact string match with the configured origin. It then drops the old frame
     * binding, starts a fresh channel and announces whether a call is active.
     */
    fun connectVerifiedOrigin(origin: String) {
        require(origin == expectedOrigin)
        check(!closed)
        detachProjection()
        channel = UUID.randomUUID().toString()
        frame = null
        sequence = 0L
        projected = true
        commandSequence = 0L
        // A new challenge is issued only when a call is active, so a reloaded frame can take it
        // back through restore.
        challenge = active?.let { UUID.randomUUID().toString() }
        send(
            JSONObject()
                .put("protocol", PROTOCOL)
                .put("kind", "hello")
                .put("channelEpoch", channel)
                .put("occupied", active != null)
                .put("challenge", challenge ?: JSONObject.NULL)
                .toString()
        )
    }

    fun receive(message: String) {
        // Messages over 128 KiB of UTF-8 are dropped before parsing.
        if (closed || channel == null || message.toByteArray().size > 131072) return
        val envelope = try {
            JSONObject(message)
        } catch (_: Exception) {
            return
        }
        if (
            envelope.optString("protocol") != PROTOCOL ||
            envelope.optString("channelEpoch") != channel
        ) return
        val epoch = envelope.optString("frameEpoch")
        if (!identifier(epoch)) return
        when (envelope.optString("kind")) {
            "hello-ack" -> {
                // Only the first hello-ack binds the frame, and later acks on the same channel are
                // ignored.
                if (frame == null) {
                    frame = epoch
                    projected = true
                    projectionHint()
                }
                return
            }
            "session-revoked" -> {
                if (frame == epoch) revoke()
                return
            }
            "projection-detached" -> {
                if (frame == epoch) {
                    projected = false
                }
                return
            }
            "frame-detached" -> {
                // The frame is unbound but the channel stays open. The next hello-ack or command
                // binds a new frame, starting with sequence counters at zero.
                if (frame == epoch) {
                    detachProjection()
                    frame = null
                    sequence = 0L
                    commandSequence = 0L
                    challenge = active?.let { UUID.randomUUID().toString() }
                }
                return
            }
        }
        if (envelope.optString("kind") != "command") return
        // A command may arrive before any hello-ack, and then its frame epoch is adopted directly.
        if (frame == null) {
            frame = epoch
            sequence = 0L
            projected = true
        }
        if (frame != epoch) return
        val requestId = envelope.optString("requestId")
        val commandNumber = envelope.opt("commandSequence")
        if (!identifier(requestId) || commandNumber !is Number) return
        // toLong truncates, so 3.5 becomes 3 and is rejected below because 3.0 differs from 3.5.
        val number = commandNumber.toLong()
        // Sequence numbers must grow and stay within the integers a JavaScript number holds exactly.
        if (
            number <= commandSequence ||
            number > 9_007_199_254_740_991L ||
            commandNumber.toDouble() != number.toDouble()
        ) return
        commandSequence = number
        val payload = envelope.optJSONObject("payload") ?: return
        // These values are captured now so the coroutine can detect a reconnect, detach or revoke
        // that happens while it runs.
        val boundChannel = channel
        val boundRevision = revision
        scope.launch {
            val ok = try {
                when (envelope.optString("command")) {
                    "bind" -> {
                        // Key sets must match exactly, and peerLabel is the only optional field.
                        keys(payload, setOf("user", "device", "mode", "bearer", "context", "invitation") + if (payload.has("peerLabel")) setOf("peerLabel") else emptySet())
                        val invitationPayload = payload.getJSONObject("invitation")
                        keys(invitationPayload, setOf("id", "room", "peer", "device", "permit", "sdp", "expiresAt"))
                        val invitation = Invitation(string(invitationPayload, "id"), string(invitationPayload, "room"), string(invitationPayload, "peer"), string(invitationPayload, "device"), string(invitationPayload, "permit"), string(invitationPayload, "sdp"), (invitationPayload.get("expiresAt") as? Number ?: throw IllegalArgumentException("Failed requirement.")).toLong())
                        val binding = NativeIncomingBinding(string(payload, "user"), string(payload, "device"), string(payload, "mode"), invitation, string(payload, "bearer"), string(payload, "context"), if (payload.has("peerLabel")) string(payload, "peerLabel") else "Sesión Demo")
                        handoff.prepare(requestId, binding)
                        // If the context changed while preparing, the prepared request is released
                        // and no result is sent.
                        if (channel != boundChannel || frame != envelope.optString("frameEpoch") || revision != boundRevision) {
                            handoff.finish(requestId)
                            return@launch
                        }
                        true
                    }
                    "accept", "start" -> {
                        // Only accept carries a pending array, which is handed to commit.
                        keys(payload, if (envelope.optString("command") == "start") setOf("reservation", "callId") else setOf("reservation", "callId", "pending"))
                        val reservation = string(payload, "reservation")
                        require(identifier(reservation))
                        val call = if (envelope.optString("command") == "start")
                            handoff.start(reservation) { onStop() }
                        else
                            handoff.commit(reservation, payload.getJSONArray("pending")) { onStop() }
                        // A call whose invitation id differs from callId is released before the
                        // command fails.
                        if (call.invitation.id != string(payload, "callId")) {
                            handoff.finish(reservation)
                            throw IllegalArgumentException("Call mismatch")
                        }
                        active = call
                        activeFrame = envelope.optString("frameEpoch")
                        activeChannel = boundChannel
                        phase = if (envelope.optString("command") == "start") "outgoing" else "incoming"
                        presented = false
                        // This is the same ten seconds as the delay below, so "present" and
                        // confirmPresented agree with the timer.
                        startupDeadline = System.nanoTime() + 10_000_000_000L
                        // Stops the call if it is not presented within the startup window.
                        startup = scope.launch {
                            delay(10_000L)
                            if (active === call && !presented) handoff.stop(call.reservation)
                        }
                        // If the owner callback fails, the reservation is released and the active
                        // call is cleared before the error reaches the generic failure path.
                        try {
                            onOwned(call)
                        } catch (error: Throwable) {
                            handoff.finish(reservation)
                            active = null
                            throw error
                        }
                        // A call replaced or revoked during onOwned gets no result message.
                        if (active !== call || revision != boundRevision) return@launch
                        true
                    }
                    "restore" -> {
                        keys(payload, setOf("proof", "challenge"))
                        val proof = string(payload, "proof")
                        val nonce = string(payload, "challenge")
                        // The proof must be 43 characters of the base64url alphabet, and the nonce
                        // must be the challenge currently outstanding.
                        require(Regex("[A-Za-z0-9_-]{43}").matches(proof) && nonce == challenge)
                        val call = active ?: throw IllegalArgumentException("No native owner")
                        // Restore is allowed only for a call already presented that is connected
                        // or reconnecting.
                        require(presented && phase in setOf("connected", "reconnecting"))
                        val restored = call.port.restoreProjection(call.invitation, proof, nonce)
                        require(restored.optString("phase") == "connected")
                        // The context is checked again after the suspend, including that the
                        // challenge was not replaced or consumed meanwhile.
                        if (active !== call || channel != boundChannel || frame != envelope.optString("frameEpoch") || revision != boundRevision || challenge != nonce) return@launch
                        activeFrame = envelope.optString("frameEpoch")
                        activeChannel = boundChannel
                        // Clearing the challenge makes it single-use.
                        challenge = null
                        project("restored", JSONObject().put("reservation", call.reservation).put("callId", call.invitation.id).put("roomId", call.invitation.room).put("peerId", call.invitation.peer).put("mode", call.mode).put("phase", phase).put("peerLabel", call.peerLabel))
                        true
                    }
                    "present" -> {
                        keys(payload, setOf("reservation")); requireOwner(payload)
                        // Present succeeds after confirmation or while still inside the startup
                        // window.
                        require(presented || System.nanoTime() < startupDeadline) { "Native startup expired" }
                        onPresent()
                        true
                    }
                    "mute-microphone" -> {
                        keys(payload, setOf("reservation", "muted")); requireOwner(payload)
                        onMute(payload.get("muted") as? Boolean ?: throw IllegalArgumentException("Failed requirement."))
                        true
                    }
                    "end" -> {
                        keys(payload, setOf("reservation", "callId")); val reservation = string(payload, "reservation")
                        // With no active call, the owner and callId checks are skipped and the
                        // given reservation is stopped directly.
                        if (active != null) { requireOwner(payload); require(active?.invitation?.id == string(payload, "callId")) }
                        handoff.stop(reservation)
                        true
                    }
                    "revoke" -> {
                        keys(payload, setOf("reservation")); val reservation = string(payload, "reservation")
                        if (active != null) requireOwner(payload)
                        handoff.stop(reservation)
                        true
                    }
                    else -> throw IllegalArgumentException("Unsupported native command")
                }
            } catch (cancellation: CancellationException) { throw cancellation } catch (_: Exception) { false }
            // The result is reported only to the same channel, frame and revision that sent the
            // command.
            if (channel == boundChannel && frame == envelope.optString("frameEpoch") && revision == boundRevision) {
                project("result", JSONObject().put("requestId", requestId).put("ok", ok))
            }
        }
    }

    /**
     * Marks the active call as presented and cancels the startup timer. It returns false when the
     * session is closed, when the reservation is not the active one, or when the deadline passed
     * before a first confirmation.
     */
    fun confirmPresented(reservation: String): Boolean {
        if (closed || active?.reservation != reservation) return false
        if (!presented && System.nanoTime() >= startupDeadline) return false
        presented = true
        startup?.cancel()
        startup = null
        return true
    }

    /**
     * Records the phase for the active call and mirrors it to the frame only while the call is
     * bound to the current frame and channel.
     */
    fun publish(reservation: String, phase: String) {
        require(phase in setOf("incoming", "outgoing", "connecting", "connected", "reconnecting", "ended"))
        val owned = active?.takeIf { it.reservation == reservation }
        if (owned != null) {
            this.phase = phase
        }
        if (owned != null && activeFrame == frame && activeChannel == channel) project("state", JSONObject().put("callId", owned.invitation.id).put("phase", phase))
        // The handoff is finished for any reservation that reports ended, and the session's own
        // state is cleared only when the reservation is the active one.
        if (phase == "ended") {
            handoff.finish(reservation)
            if (owned != null && active === owned) {
                startup?.cancel()
                startup = null
                active = null
                challenge = null
                projectionHint()
            }
        }
    }

    /**
     * Tells the frame whether a call is active and which challenge, if any, to use for restore.
     */
    private fun projectionHint() {
        project("projection", JSONObject().put("occupied", active != null).put("challenge", challenge ?: JSONObject.NULL))
    }

    /**
     * Bumping revision invalidates commands in flight. The handoff is revoked only when no call is
     * active, so a live call survives a reconnect and can be restored.
     */
    private fun detachProjection() {
        revision += 1L
        activeFrame = null
        activeChannel = null
        if (active == null) handoff.revoke()
    }

    /**
     * A command is accepted as the owner's only when the active call is bound to the current frame
     * and channel and its reservation matches.
     */
    private fun requireOwner(payload: JSONObject) {
        require(active != null && activeFrame == frame && activeChannel == channel && active?.reservation == string(payload, "reservation"))
    }

    /**
     * Nothing is sent while projection is detached or no frame is bound. Each message sent gets
     * the next sequence number, so the first is 1.
     */
    private fun project(kind: String, data: JSONObject) {
        val boundChannel = channel
        val boundFrame = frame
        if (!projected || boundChannel == null || boundFrame == null) return
        sequence += 1L
        send(data.put("protocol", PROTOCOL).put("channelEpoch", boundChannel).put("frameEpoch", boundFrame).put("sequence", sequence).put("kind", kind).toString())
    }

    /**
     * Drops the active call and its challenge, then sends a projection hint showing the session is
     * free.
     */
    fun revoke() {
        revision += 1L
        startup?.cancel()
        startup = null
        handoff.revoke()
        active = null
        challenge = null
        phase = "ended"
        projectionHint()
    }

    /**
     * After closing, receive and confirmPresented do nothing and the handoff is closed.
     */
    override fun close() {
        closed = true
        startup?.cancel()
        startup = null
        channel = null
        frame = null
        handoff.close()
        active = null
    }

    /**
     * Passes only when the key sets are equal: a missing key or an extra key throws, and the
     * command ends with ok=false.
     */
    private fun keys(value: JSONObject, expected: Set<String>) = require(value.keys().asSequence().toSet() == expected)
    /**
     * A missing key or a non-string value throws IllegalArgumentException, which the command turns
     * into ok=false.
     */
    private fun string(value: JSONObject, key: String) = value.get(key) as? String ?: throw IllegalArgumentException("Failed requirement.")

    companion object {
        const val PROTOCOL = "taldero-native-calls-v2"
        // Accepts 1 to 128 characters from letters, digits, underscore and hyphen.
        private fun identifier(value: String) = Regex("[A-Za-z0-9_-]{1,128}").matches(value)
    }
}
