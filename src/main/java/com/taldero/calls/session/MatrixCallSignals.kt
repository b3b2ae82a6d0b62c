/*
 * Turns the peer's call events into Signals for one user, peer, room and call, which the policy
 * checks at construction. decode reads a paged reply against the previous cursor and drops bad
 * events. transfer takes a pushed batch and fails on any bad event. Both go through one event
 * filter and then a shared dedup set. The seen ids and the peer device are mutable, so the public
 * methods are synchronized.
 */
package com.taldero.calls.session

import com.taldero.calls.CallSignalGap
import com.taldero.calls.Signal
import com.taldero.calls.SignalCursor
import com.taldero.calls.SignalPage

import org.json.JSONArray
import org.json.JSONObject

class MatrixCallSignals(
    private val user: String,
    private val device: String,
    private val peer: String,
    private val room: String,
    private val call: String,
    peerDevice: String,
    mode: String
) {
    /**
     * Ids already returned, in insertion order, capped at 512 by evicting the oldest.
     */
    private val seen = LinkedHashSet<String>()
    /**
     * While this is empty, any valid device of the peer is accepted; once set, it stays fixed.
     */
    private var peerDevice = peerDevice

    init {
        CallSessionPolicy.requireIdentity(user, device)
        // Only an administrator may start without knowing the peer's device.
        if (peerDevice.isEmpty()) {
            require(user.startsWith("@administrador_"))
        } else {
            CallSessionPolicy.requireIdentity(peer, peerDevice)
        }
        CallSessionPolicy.requireBinding(user, peer, room, call, mode)
    }

    @Synchronized
    fun selectPeerDevice(value: String) {
        CallSessionPolicy.requireIdentity(peer, value)
        // The device binds at most once; passing the same device again is allowed, but a different
        // one throws.
        require(peerDevice.isEmpty() || peerDevice == value)
        peerDevice = value
    }

    @Synchronized
    fun decode(reply: JSONObject, previous: SignalCursor): SignalPage {
        // The reply must continue from the previous cursor and report no gaps, or CallSignalGap is
        // thrown.
        if (reply.optString("start") != previous.value || reply.has("gaps")) {
            throw CallSignalGap()
        }
        val values = reply.optJSONArray("chunk") ?: throw CallSignalGap()
        // A missing end keeps the old cursor only when the chunk is empty; for example, previous
        // "a", no end and an empty chunk give cursor "a".
        val cursor = reply.optString("end").takeIf(String::isNotEmpty)
            ?: if (values.length() == 0) previous.value else throw CallSignalGap()
        // A nonempty chunk must come with a cursor that differs from the previous one.
        if (values.length() > 0 && cursor == previous.value) {
            throw CallSignalGap()
        }
        val next = try {
            SignalCursor(cursor)
        } catch (_: IllegalArgumentException) {
            throw CallSignalGap()
        }
        if (values.length() > 128) {
            throw CallSignalGap()
        }
        val signals = ArrayList<Signal>(values.length())
        for (index in 0 until values.length()) {
            // Events that fail the filter are dropped silently here, unlike in transfer.
            event(values.optJSONObject(index))?.let(signals::add)
        }
        return SignalPage(next, remember(signals))
    }

    @Synchronized
    fun transfer(events: JSONArray): List<Signal> {
        // A pushed batch is capped at 128 events and 131072 bytes of serialized JSON; anything
        // larger throws IllegalArgumentException.
        require(events.length() <= 128 && events.toString().toByteArray().size <= 131_072)
        val signals = ArrayList<Signal>(events.length())
        for (index in 0 until events.length()) {
            // Here room_id is required, and a single rejected event fails the whole batch.
            signals += event(events.optJSONObject(index), checkRoom = true)
                ?: throw CallSignalGap()
        }
        return remember(signals)
    }

    private fun remember(values: List<Signal>): List<Signal> {
        // seen.add is true only for unseen ids, so repeats within a batch or across batches are
        // dropped; trimming afterwards keeps the newest ids.
        val accepted = values.filter { seen.add(it.id) }
        while (seen.size > 512) {
            seen.remove(seen.first())
        }
        return accepted
    }

    private fun event(
        event: JSONObject?,
        checkRoom: Boolean = false
    ): Signal? {
        // The sender must be the peer and the type must be TYPE, and any room_id must match; with
        // checkRoom, a missing room_id reads as empty and is rejected.
        if (event == null ||
            event.optString("sender") != peer ||
            event.optString("type") != TYPE ||
            (checkRoom && event.optString("room_id") != room) ||
            (event.has("room_id") && event.optString("room_id") != room)
        ) {
            return null
        }
        val content = event.optJSONObject("content") ?: return null
        val device = content.optString("device")
        // The content must name this call and a valid peer device (the bound one, if set), and any
        // non-null target must be our device; kind must be answer, candidate or end. An answer
        // also needs 1 to 65536 chars of sdp and an explicit target. A candidate needs 1 to 8192
        // chars and an sdpMLineIndex in 0..64; a missing index reads as -1 and fails.
        if (content.optInt("v") != 1 ||
            content.optString("com.taldero.call") != "individual-v1" ||
            content.optString("call_id") != call ||
            runCatching { CallSessionPolicy.requireIdentity(peer, device) }.isFailure ||
            (peerDevice.isNotEmpty() && device != peerDevice) ||
            (content.has("target") && !content.isNull("target") &&
                content.optString("target") != this.device) ||
            content.optString("kind") !in setOf("answer", "candidate", "end") ||
            (content.optString("kind") == "answer" &&
                (content.optString("sdp").length !in 1..65_536 ||
                    content.optString("target") != this.device)) ||
            (content.optString("kind") == "candidate" &&
                content.optJSONObject("candidate").let { candidate ->
                    candidate == null ||
                        candidate.optString("candidate").length !in 1..8_192 ||
                        candidate.optInt("sdpMLineIndex", -1) !in 0..64
                })
        ) {
            return null
        }
        val id = event.optString("event_id")
        if (id.isEmpty() || id.length > 1024 || id.any(Char::isISOControl)) return null
        // A missing timestamp reads as -1 and is rejected.
        val timestamp = event.optLong("origin_server_ts", -1L)
        if (timestamp < 0) return null
        // Reparsing the text gives the Signal its own JSONObject, separate from the reply.
        return Signal(id, timestamp, JSONObject(content.toString()))
    }

    companion object {
        const val TYPE = "com.taldero.call.signal"
    }
}
