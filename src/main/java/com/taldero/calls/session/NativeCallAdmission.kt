/*
 * Sends admission actions for one bound call to the native admission endpoint and turns the reply
 * into a decision. The constructor validates identity, binding and credentials. apply checks its
 * arguments against that binding, posts a JSON body with the bearer, and requires the session
 * generation to still match its epoch both before and after the request. close clears the
 * credentials, after which apply always throws CallAuthorizationLost.
 */
package com.taldero.calls.session

import com.taldero.calls.CallAuthorizationLost
import java.io.Closeable
import org.json.JSONObject

internal class NativeCallAdmission(
    private val http: NativeAdmissionHttp,
    private val generation: CallSessionGeneration,
    private val epoch: Long,
    private val user: String,
    private val device: String,
    private val peer: String,
    private val room: String,
    private val call: String,
    private val mode: String,
    bearer: String,
    context: String
) : Closeable {
    /**
     * These are volatile and nullable so that close on another thread makes later apply calls
     * fail.
     */
    @Volatile private var bearer: String? = bearer
    @Volatile private var context: String? = context

    init {
        CallSessionPolicy.requireIdentity(user, device)
        CallSessionPolicy.requireBinding(user, peer, room, call, mode)
        // context must be exactly 43 characters of A-Z, a-z, 0-9, underscore or hyphen.
        require(bearer.isNotEmpty() && bearer.length <= 4096 &&
            bearer.none { it.isWhitespace() || it.isISOControl() } &&
            Regex("[A-Za-z0-9_-]{43}").matches(context))
    }

    suspend fun apply(
        action: String,
        callId: String,
        roomId: String,
        peerId: String,
        permit: String,
        projection: Pair<String, String>? = null
    ): JSONObject {
        // A projection is required for restore and forbidden for every other action.
        require(action in setOf("accept", "check", "ring", "end", "restore") &&
            (action == "restore") == (projection != null) &&
            callId == call && roomId == room &&
            peerId == peer && permit.isNotBlank() && permit.length <= 4096 &&
            permit.none(Char::isISOControl))
        // The pair is snapshotted so the request uses one consistent set of values even if close
        // runs concurrently.
        val activeBearer = bearer
        val activeContext = context
        if (!generation.current(epoch) || activeBearer == null || activeContext == null) {
            throw CallAuthorizationLost()
        }
        val body = JSONObject()
            .put("action", action)
            .put("call", call)
            .put("room", room)
            .put("peer", peer)
            .put("mode", mode)
            .put("permit", permit)
            .put("native_context", activeContext)
        if (projection != null) {
            require(Regex("[A-Za-z0-9_-]{43}").matches(projection.first) &&
                Regex("[a-f0-9-]{36}").matches(projection.second))
            body.put("projection_proof", projection.first).put("challenge", projection.second)
        }
        val wire = body.toString().toByteArray(Charsets.UTF_8)
        val reply = try {
            http.post(ENDPOINT, activeBearer, wire)
        } finally {
            // The serialized request carries the permit; wipe it once sent.
            wire.fill(0)
        }
        // This is rechecked after the suspending post, so a reply that arrives after close or
        // after a generation change is discarded.
        if (!generation.current(epoch) || bearer == null || context == null) {
            throw CallAuthorizationLost()
        }
        // For example, 409 means lost authorization, while 500 or an oversized 200 body means
        // unavailable.
        if (reply.status in setOf(401, 403, 409, 410)) throw CallAuthorizationLost()
        if (reply.status != 200 || reply.body.size > 32768) throw NativeAdmissionUnavailable()
        // An unparseable body counts as lost authorization.
        val parsed = try {
            JSONObject(String(reply.body, Charsets.UTF_8))
        } catch (_: Exception) {
            throw CallAuthorizationLost()
        }
        if (!parsed.optBoolean("allowed")) throw CallAuthorizationLost()
        return parsed
    }

    override fun close() {
        bearer = null
        context = null
        http.close()
    }

    internal companion object {
        const val ENDPOINT = CallSessionPolicy.ADMISSION_ENDPOINT + "/nativa"
    }
}
