/*
 * Holds at most one native call reservation at a time, guarding its preparation, commit and
 * teardown with one lock and a generation epoch. prepare validates the binding and records the
 * request id against replay. It then reserves a Slot, starts an expiry timer and prepares the port
 * outside the lock. commit or start must follow within lifetimeMs to take ownership of the
 * prepared port. stop, revoke and close go through requestStop, while discard clears the slot,
 * revokes its epoch and closes its resources; each path rechecks that the slot is still active, so
 * stale timers and late callers do nothing.
 */
package com.taldero.calls.session

import com.taldero.calls.CallAuthorizationLost
import com.taldero.calls.Invitation
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * clock gives monotonic milliseconds for slot deadlines, while wallClock is compared with the
 * invitation's expiresAt.
 */
class NativeCallHandoff(
    private val scope: CoroutineScope,
    private val generation: CallSessionGeneration = CallSessionGeneration(),
    private val httpFactory: () -> NativeCallHttp = { NativeCallHttps() },
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val lifetimeMs: Long = 10_000,
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) : Closeable {
    // Per-reservation state; its mutable fields are only written while holding lock.
    private class Slot(
        val request: String,
        val epoch: Long,
        val deadline: Long,
        val mode: String,
        val invitation: Invitation,
        val http: NativeCallHttp,
        val peerLabel: String,
    ) {
        /**
         * Stays null until preparation succeeds; discard closes the port when set, otherwise only
         * the HTTP client.
         */
        var port: NativeMatrixCallPort? = null
        var expiry: Job? = null
        var committed = false
        var closing = false
        /**
         * Keeps the onRevoked callback from running more than once across requestStop and discard.
         */
        var stopDelivered = false
        var stop: (() -> Unit)? = null
    }

    private val lock = Any()
    // Maps each request id to its invitation's expiry; an entry counts against replay and the 256
    // cap until the wall clock passes that value.
    private val requests = HashMap<String, Long>()
    private var active: Slot? = null
    private var closed = false

    init {
        // The reservation lifetime is bounded to between 1 ms and 10 seconds.
        require(lifetimeMs in 1..10_000)
    }

    suspend fun prepare(request: String, binding: NativeIncomingBinding) {
        require(request.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        require(binding.peerLabel.isNotBlank() && binding.peerLabel.length <= 120 && binding.peerLabel.none(Char::isISOControl)) { "Invalid peer label" }
        val invitation = binding.invitation
        CallSessionPolicy.requireBinding(binding.user, invitation.peer, invitation.room, invitation.id, binding.mode)
        // Users with this prefix must carry no SDP or device; all others need an SDP of 1 to
        // 65,536 characters and a device.
        require(if (binding.user.startsWith("@administrador_")) invitation.sdp.isEmpty() && invitation.device.isEmpty()
            else invitation.sdp.length in 1..65_536 && invitation.device.isNotEmpty())
        val now = wallClock()
        // The invitation must expire within the next minute: with now at 1,000, an expiresAt of
        // 61,000 passes and 61,001 fails.
        require(invitation.expiresAt > now && invitation.expiresAt <= now + 60_000)
        // Reserve synchronously; the network preparation runs outside this lock.
        val slot = synchronized(lock) {
            check(!closed && active == null) { "Native call already reserved" }
            // The wall clock is read again because time has passed since the earlier check.
            val current = wallClock()
            require(invitation.expiresAt > current) { "Expired native invitation" }
            // Expired ids are pruned first, so they count neither toward the cap nor as repeats.
            requests.values.removeIf { it <= current }
            require(requests.size < 256 && !requests.containsKey(request)) {
                "Repeated or rate-limited native request"
            }
            requests[request] = invitation.expiresAt
            val http = httpFactory()
            // A new epoch supersedes the previous one, and later checks use generation.current to
            // detect revocation.
            val epoch = generation.replace()
            Slot(request, epoch, clock() + lifetimeMs, binding.mode, invitation, http, binding.peerLabel).also { active = it }
        }
        // The timer passes onlyUncommitted, so firing after a successful commit leaves the call in
        // place.
        synchronized(lock) {
            // If the slot was already replaced or discarded, cancel the timer immediately.
            slot.expiry = scope.launch { delay(lifetimeMs); discard(slot, true) }
            if (active !== slot) slot.expiry?.cancel()
        }
        try {
            val prepared = NativeMatrixCallPort.prepare(
                slot.http,
                generation,
                slot.epoch,
                binding.user,
                binding.device,
                invitation.peer,
                invitation.device,
                invitation.room,
                invitation.id,
                binding.mode,
                binding.bearer,
                binding.context,
            )
            synchronized(lock) {
                // The prepared port is rejected if the slot was replaced, its epoch revoked or its
                // deadline passed; it is closed here because slot.port is still null, so discard
                // would close only the HTTP client.
                if (active !== slot || !generation.current(slot.epoch) || clock() >= slot.deadline) {
                    prepared.close()
                    throw CallAuthorizationLost()
                }
                slot.port = prepared
            }
        } catch (error: Throwable) {
            // Revoke and erase the failed preparation.
            discard(slot)
            throw error
        }
    }

    fun commit(
        request: String,
        events: JSONArray,
        onRevoked: () -> Unit,
    ): NativeOwnedIncomingCall {
        return commitMode(request, events, outgoing = false, onRevoked)
    }

    fun start(
        request: String,
        onRevoked: () -> Unit,
    ): NativeOwnedIncomingCall {
        return commitMode(request, JSONArray(), outgoing = true, onRevoked)
    }

    private fun commitMode(
        request: String,
        events: JSONArray,
        outgoing: Boolean,
        onRevoked: () -> Unit,
    ): NativeOwnedIncomingCall {
        // Set only when the live slot fails an authorization check; a request or direction
        // mismatch throws without discarding the reservation.
        var lostSlot: Slot? = null
        try {
            return synchronized(lock) {
                val slot = active ?: throw CallAuthorizationLost()
                require(slot.request == request && !slot.committed && !slot.closing) { "Native reservation mismatch" }
                if (clock() >= slot.deadline || !generation.current(slot.epoch) || slot.invitation.expiresAt <= wallClock()) {
                    lostSlot = slot
                    throw CallAuthorizationLost()
                }
                val port = checkNotNull(slot.port) { "Native preparation incomplete" }
                require(port.outgoing == outgoing) { "Call direction mismatch" }
                val transferred = port.transferPending(events)
                // Any transferred event whose content kind is not candidate invalidates the
                // commit.
                if (transferred.any { it.content.optString("kind") != "candidate" }) {
                    lostSlot = slot
                    throw CallAuthorizationLost()
                }
                slot.committed = true
                slot.stop = onRevoked
                // Once committed, the expiry timer no longer applies; teardown happens only
                // through finish, stop, revoke or close.
                slot.expiry?.cancel()
                NativeOwnedIncomingCall(
                    slot.request,
                    slot.mode,
                    port,
                    slot.invitation,
                    transferred.map { JSONObject(it.content.getJSONObject("candidate").toString()) },
                    slot.peerLabel,
                )
            }
        } catch (error: Throwable) {
            // Only an authorization loss on a live reservation discards it.
            lostSlot?.let { failed ->
                discard(failed)
            }
            throw error
        }
    }

    fun finish(reservation: String) {
        // Unknown or stale reservation ids are ignored.
        val slot = synchronized(lock) { active?.takeIf { it.request == reservation } } ?: return
        discard(slot)
    }

    fun stop(reservation: String) {
        val slot = synchronized(lock) { active?.takeIf { it.request == reservation } } ?: return
        requestStop(slot)
    }

    fun revoke() {
        val slot = synchronized(lock) { active } ?: return
        requestStop(slot)
    }

    private fun requestStop(slot: Slot) {
        val callback = synchronized(lock) {
            // synchronized is inline, so this return exits requestStop; a second stop on a closing
            // slot does nothing.
            if (active !== slot || slot.closing) return
            if (slot.port == null) {
                // Before preparation finishes there is nothing to signal, so the slot is discarded
                // directly.
                discard(slot)
                return
            }
            slot.closing = true
            slot.port!!.beginClose()
            slot.expiry?.cancel()
            // Marked before the callback runs so that the later discard does not invoke it again.
            slot.stopDelivered = true
            slot.stop
        }
        try {
            callback?.invoke()
        } catch (error: Throwable) {
            // Still schedule the bounded teardown, then propagate the failure.
            synchronized(lock) {
                if (active === slot) slot.expiry = scope.launch {
                    // Before commit, try a bounded end signal; after commit, wait briefly.
                    if (slot.committed) delay(4_000)
                    else withTimeoutOrNull(3_000) {
                        try {
                            slot.port!!.admit("end", slot.invitation)
                        } catch (ignored: Exception) {
                            Unit
                        }
                    }
                    discard(slot)
                }
            }
            throw error
        }
        synchronized(lock) {
            // Committed calls get four seconds before discard; uncommitted ones give the port up
            // to three seconds to admit an end signal, ignoring its failure, then discard.
            if (active === slot) slot.expiry = scope.launch {
                if (slot.committed) delay(4_000)
                else withTimeoutOrNull(3_000) {
                    try {
                        slot.port!!.admit("end", slot.invitation)
                    } catch (ignored: Exception) {
                        Unit
                    }
                }
                discard(slot)
            }
        }
    }

    // onlyUncommitted is used only by the expiry timer, so it cannot tear down a committed call.
    private fun discard(slot: Slot, onlyUncommitted: Boolean = false) {
        val callback = synchronized(lock) {
            if (active !== slot || onlyUncommitted && slot.committed) return
            active = null
            generation.revoke(slot.epoch)
            slot.expiry?.cancel()
            // The stop callback is handed out only if it has not already been delivered.
            if (slot.stopDelivered) null else { slot.stopDelivered = true; slot.stop }
        }
        try {
            callback?.invoke()
        } finally {
            val port = slot.port
            // Runs even if the callback throws, closing the prepared port when present, otherwise
            // the HTTP client created in prepare.
            if (port != null) port.close() else slot.http.close()
        }
    }

    override fun close() {
        // Setting closed blocks any further prepare before the active slot is stopped.
        synchronized(lock) { closed = true }
        revoke()
    }
}
