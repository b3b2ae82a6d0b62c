/*
 * Relays history commands between a browser frame and a HistoryProcess, with every exchange tied
 * to a channel epoch and a frame epoch. connectVerifiedOrigin opens a channel and sends hello. The
 * frame's hello-ack binds a frame, and receive then runs commands as coroutines tracked in
 * pending. Every reply goes through packet, which stamps the current epochs and an outgoing
 * sequence. detach clears the frame-bound state, and a job checks that the epochs it captured
 * still match before it binds a grant or replies.
 */
package com.taldero.app

import com.taldero.history.HistoryCheckpoint
import com.taldero.history.HistoryGrant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Bridges history commands from a verified browser frame to the history process.
// Every packet is bound to the current channel and frame epoch; exported events
// are sent in pages of at most 64 events and 96000 bytes.
class HistoryCommandSession(
    private val process: HistoryProcess,
    private val send: (String) -> Unit
) {
    /**
     * SupervisorJob keeps one failed command from cancelling the others, and
     * Dispatchers.Main.immediate keeps all state changes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds in-flight command jobs by requestId; receive refuses new commands once four are
     * pending.
     */
    private val pending = mutableMapOf<String, Job>()
    private var channel: String? = null
    private var frame: String? = null
    /**
     * Outgoing packet counter, incremented per packet and reset to zero by detach.
     */
    private var sequence = 0L
    /**
     * Highest command sequence accepted from the frame; commands must strictly exceed it.
     */
    private var commandSequence = 0L
    /**
     * Nonce the frame must echo in a context command; it is replaced on each new channel or frame.
     */
    private var challenge = UUID.randomUUID().toString()
    private var boundGrant: HistoryGrant? = null
    private var export: Export? = null

    /**
     * Any origin other than process.browserOrigin throws. The hello is sent directly rather than
     * through packet, because no frame is bound yet and packet would drop it.
     */
    fun connectVerifiedOrigin(origin: String) {
        require(origin == process.browserOrigin)
        detach()
        channel = UUID.randomUUID().toString()
        challenge = UUID.randomUUID().toString()
        send(
            JSONObject()
                .put("protocol", "taldero-native-history-v1")
                .put("kind", "hello")
                .put("channelEpoch", channel)
                .toString()
        )
    }

    /**
     * Leaves channel intact, so the same channel can accept a new hello-ack.
     */
    fun detach() {
        pending.values.forEach { it.cancel() }
        pending.clear()
        frame = null
        boundGrant = null
        export = null
        sequence = 0L
        commandSequence = 0L
    }

    /**
     * authorized is true only when the grant bound through a context command equals the process's
     * current grant.
     */
    fun publishState() {
        if (frame == null) return
        val grant = process.currentGrant()
        packet(
            "state",
            JSONObject()
                .put("installation", process.vault.installation)
                .put("challenge", challenge)
                .put("actor", grant?.actor ?: JSONObject.NULL)
                .put("generation", grant?.generation ?: 0L)
                .put("authorized", grant != null && boundGrant == grant)
                .put("expires_at", grant?.expiresAt ?: 0L)
                .put("running", process.running)
                .put("status", process.status)
        )
    }

    fun receive(message: String) {
        // Messages over 131072 characters, or any arriving before connectVerifiedOrigin, are
        // ignored, as is unparsable JSON below.
        if (message.length > 131_072 || channel == null) return
        val packet = try {
            JSONObject(message)
        } catch (e: Exception) {
            return
        }
        if (
            packet.optString("protocol") != "taldero-native-history-v1" ||
            packet.optString("channelEpoch") != channel ||
            !packet.optString("frameEpoch").matches(Regex("[a-f0-9-]{36}"))
        ) return
        val id = packet.optString("frameEpoch")
        // A hello-ack with a new frame id resets all frame state and issues a fresh challenge. A
        // repeated ack for the same frame only republishes state.
        if (packet.optString("kind") == "hello-ack") {
            if (frame != id) {
                detach()
                frame = id
                challenge = UUID.randomUUID().toString()
            }
            publishState()
            return
        }
        // Every other kind must come from the currently bound frame.
        if (id != frame) return
        if (packet.optString("kind") == "frame-detached") {
            detach()
            return
        }
        if (packet.optString("kind") == "session-revoked") {
            export = null
            boundGrant = null
            scope.launch { process.revoke() }
            return
        }
        if (packet.optString("kind") == "command") {
            val seq = packet.optLong("commandSequence")
            val requestId = packet.optString("requestId")
            val payload = packet.optJSONObject("payload") ?: return
            // A missing commandSequence reads as 0 and is never accepted. With commandSequence at
            // 5, a command numbered 5 is dropped and one numbered 6 proceeds.
            if (
                seq <= commandSequence ||
                !requestId.matches(Regex("[a-f0-9-]{36}")) ||
                pending.size >= 4 ||
                requestId in pending
            ) return
            // The sequence advances before the job runs, so a command that later fails cannot be
            // replayed with the same number.
            commandSequence = seq
            // The epochs are captured here so that the job can tell later whether the frame it
            // served was detached or replaced.
            val startChannel = channel
            val startFrame = frame
            // A lazy start lets the job be stored in pending before it runs. On the immediate
            // dispatcher, an eager job could otherwise finish and remove its id before insertion,
            // leaving a stale entry.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    val result = when (packet.optString("command")) {
                        "snapshot" ->
                            snapshot(payload, startFrame ?: throw IllegalStateException("Detached"))
                        "context" -> {
                            // The frame must echo the current challenge, so a context built for an
                            // earlier frame or channel fails.
                            require(
                                payload.optString("challenge") == challenge &&
                                    payload.optString("protocol") == "taldero-native-history-v1"
                            )
                            val grant = HistoryGrant.parse(payload)
                            process.prepare(grant)
                            // The grant is prepared regardless, but it is bound only if the same
                            // frame is still attached.
                            if (channel == startChannel && frame == startFrame) {
                                boundGrant = grant
                                publishState()
                            }
                            JSONObject().put("accepted", true)
                        }

                        "reconcile" -> {
                            process.reconcile()
                            JSONObject().put("accepted", true)
                        }

                        "revoke" -> {
                            export = null
                            boundGrant = null
                            process.revoke()
                            JSONObject().put("accepted", true)
                        }

                        else -> throw IllegalStateException("Unknown history command")
                    }
                    if (channel == startChannel && frame == startFrame) {
                        packet(
                            "result",
                            JSONObject()
                                .put("requestId", requestId)
                                .put("ok", true)
                                .put("payload", result)
                        )
                    }
                } catch (error: CancellationException) {
                    // Cancellation from detach is rethrown so that the job actually ends instead
                    // of being reported as a failed result.
                    throw error
                } catch (error: Exception) {
                    // Failures report only ok=false, with no error detail.
                    if (channel == startChannel && frame == startFrame) {
                        packet(
                            "result",
                            JSONObject()
                                .put("requestId", requestId)
                                .put("ok", false)
                        )
                    }
                } finally {
                    pending.remove(requestId)
                }
            }
            pending[requestId] = job
            job.start()
        }
    }

    /**
     * Offset 0 takes a fresh checkpoint and issues a new token. Later offsets page through that
     * same checkpoint and must present its token.
     */
    private suspend fun snapshot(payload: JSONObject, ownedFrame: String): JSONObject {
        val room = payload.getString("room")
        val offset = payload.getInt("offset")
        require(room.matches(Regex("![A-Za-z0-9_-]+:chat\\.callhost\\.example")) && offset in 0..10_000)
        val grant = process.currentGrant() ?: throw IllegalStateException("No history owner")
        // The caller must hold the bound grant and name its actor.
        require(boundGrant == grant && payload.getString("actor") == grant.actor)
        if (offset == 0) {
            val checkpoint = process.snapshot(room)
                ?: return JSONObject().put("available", false)
            export = Export(
                UUID.randomUUID().toString(),
                ownedFrame,
                grant.actor,
                grant.generation,
                checkpoint
            )
        }
        val current = export ?: throw IllegalStateException("Missing snapshot")
        // A page is refused if the frame, actor, grant generation or room has changed since offset
        // 0.
        require(
            current.frame == ownedFrame &&
                current.actor == grant.actor &&
                current.generation == grant.generation &&
                current.checkpoint.room == room
        )
        require(offset <= 0 || payload.getString("token") == current.token)
        require(process.canExport(room, current.checkpoint.revision))
        val events = current.checkpoint.events
        // An offset equal to the event count yields an empty final page.
        require(offset <= events.size)
        val batch = JSONArray()
        var bytes = 0
        var index = offset
        // Page through the events until 64 entries or 96000 bytes of JSON.
        while (index < events.size && batch.length() < 64) {
            val event = events[index]
            // Bytes are added before the check. For example, at 95000 bytes a 2000-byte event
            // makes 97000, so it is left for the next page.
            bytes += event.json.toByteArray(Charsets.UTF_8).size
            if (bytes > 96_000) break
            batch.put(JSONObject(event.json))
            index++
        }
        // Each page must make progress, so a single event larger than 96000 bytes makes the
        // request fail.
        require(index > offset || offset == events.size)
        return JSONObject()
            .put("available", true)
            .put("room", room)
            .put("actor", grant.actor)
            .put("generation", grant.generation)
            .put("token", current.token)
            .put("offset", offset)
            .put("next", if (index == events.size) JSONObject.NULL else index)
            .put("headEventId", events.lastOrNull()?.id.orEmpty())
            .put("boundary", current.checkpoint.boundary)
            .put("revision", current.checkpoint.revision)
            .put("events", batch)
    }

    /**
     * Nothing is sent without both epochs. The sequence still advances when a payload over 131072
     * UTF-8 bytes is silently dropped.
     */
    private fun packet(kind: String, payload: JSONObject) {
        val openChannel = channel ?: return
        val openFrame = frame ?: return
        sequence += 1L
        payload
            .put("protocol", "taldero-native-history-v1")
            .put("kind", kind)
            .put("channelEpoch", openChannel)
            .put("frameEpoch", openFrame)
            .put("sequence", sequence)
        val text = payload.toString()
        if (text.toByteArray(Charsets.UTF_8).size <= 131_072) send(text)
    }

    /**
     * Binds an exported checkpoint to the frame, actor and grant generation that started it,
     * together with the token required for later pages.
     */
    private data class Export(
        val token: String,
        val frame: String,
        val actor: String,
        val generation: Long,
        val checkpoint: HistoryCheckpoint
    )
}
