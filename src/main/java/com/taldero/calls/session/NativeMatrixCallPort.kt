/*
 * Runs one call's signalling over an HTTP client that is bound to a bearer token and a session
 * generation epoch. A caller first runs prepare, which checks identity, anchors a room cursor, and
 * builds the admission helper and the signal decoder. The port then admits actions, sends
 * validated signal payloads under a send mutex, and decodes polled pages under a separate poll
 * mutex. Each request checks the bearer, the epoch and the closing flag both before and after the
 * network call. beginClose stops ordinary traffic but still lets end signals through, and close
 * drops the bearer and releases the clients.
 */
package com.taldero.calls.session

import com.taldero.calls.CallAuthorizationLost
import com.taldero.calls.CallPort
import com.taldero.calls.CallSignalGap
import com.taldero.calls.Invitation
import com.taldero.calls.Signal
import com.taldero.calls.SignalCursor
import com.taldero.calls.SignalPage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.util.UUID

/**
 * prepare passes its administrator flag as outgoing. So only administrator-prefixed callers are
 * outgoing, and they always start with no selected peer device.
 */
class NativeMatrixCallPort private constructor(
    private val http: NativeCallHttp,
    private val generation: CallSessionGeneration,
    private val epoch: Long,
    private val admission: NativeCallAdmission,
    override val deviceId: String,
    private val peer: String,
    private val peerDevice: String,
    private val room: String,
    private val call: String,
    private val mode: String,
    override val outgoing: Boolean,
    private val decoder: MatrixCallSignals,
    @Volatile private var bearer: String?,
    val initialCursor: SignalCursor,
) : CallPort, Closeable {
    /**
     * Set by beginClose and never cleared. Once it is true, only terminal requests and end
     * admissions get past the checks.
     */
    @Volatile
    private var closing = false

    /**
     * Holds the latest permit returned by admit. restoreProjection prefers it over the
     * invitation's own permit.
     */
    @Volatile
    private var currentPermit: String? = null

    /**
     * An empty peer device becomes null, which leaves the device to be chosen later through
     * selectPeerDevice.
     */
    override var selectedPeerDevice: String? = peerDevice.takeIf { it.isNotEmpty() }
        private set

    private val sendLock = Mutex()
    private val pollLock = Mutex()

    /**
     * A repeat call with the already selected device passes, but a different device fails the
     * second require. The decoder is updated before the field is set.
     */
    override fun selectPeerDevice(device: String) {
        require(outgoing && !closing && bearer != null && generation.current(epoch))
        require(selectedPeerDevice == null || selectedPeerDevice == device)
        decoder.selectPeerDevice(device)
        selectedPeerDevice = device
    }

    /**
     * Rejects any invitation whose call id, room, peer or peer device differs from the values this
     * port was built with.
     */
    private fun requireInvitation(invitation: Invitation) {
        require(
            invitation.id == call &&
                invitation.room == room &&
                invitation.peer == peer &&
                invitation.device == peerDevice,
        )
    }

    /**
     * terminal lets a request through after beginClose. The same checks run again after the reply
     * because the bearer may be cleared or the epoch advanced while the request was in flight.
     * Status 401 or 403 means lost authorization, 400 or 404 means a signal gap, and any other
     * non-200 means NativeAdmissionUnavailable. An oversized or non-JSON body is also treated as a
     * gap.
     */
    private suspend fun request(request: NativeCallRequest, terminal: Boolean = false): JSONObject {
        val token = bearer
        if (token == null || !generation.current(epoch) || (closing && !terminal)) {
            throw CallAuthorizationLost()
        }
        val reply = http.request(request, token)
        if (bearer == null || !generation.current(epoch) || (closing && !terminal)) {
            throw CallAuthorizationLost()
        }
        when (reply.status) {
            401, 403 -> throw CallAuthorizationLost()
            400, 404 -> throw CallSignalGap()
            200 -> Unit
            else -> throw NativeAdmissionUnavailable()
        }
        if (reply.body.size > request.maximumReply) throw CallSignalGap()
        return try {
            JSONObject(reply.body.toString(Charsets.UTF_8))
        } catch (_: Exception) {
            throw CallSignalGap()
        }
    }

    /**
     * The end action is exempt from the closing checks, so a call can still be ended after
     * beginClose. A returned permit replaces currentPermit only if it is non-blank and at most
     * 4096 characters; otherwise the earlier permit stays.
     */
    override suspend fun admit(action: String, invitation: Invitation): JSONObject {
        requireInvitation(invitation)
        if (closing && action != "end") throw CallAuthorizationLost()
        val result = admission.apply(action, call, room, peer, invitation.permit)
        if (closing && action != "end") throw CallAuthorizationLost()
        result.optString("permit").takeUnless { it.isBlank() || it.length > 4096 }?.let {
            currentPermit = it
        }
        return result
    }

    /**
     * Sends a restore admission that carries the proof and challenge pair, using the most recent
     * admitted permit when there is one.
     */
    suspend fun restoreProjection(
        invitation: Invitation,
        proof: String,
        challenge: String,
    ): JSONObject {
        requireInvitation(invitation)
        if (closing) throw CallAuthorizationLost()
        val permit = currentPermit ?: invitation.permit
        val result = admission.apply(
            "restore",
            call,
            room,
            peer,
            permit,
            proof to challenge,
        )
        if (closing) throw CallAuthorizationLost()
        return result
    }

    /**
     * sendLock runs the checks and the send one call at a time. An invite is allowed only on an
     * outgoing port with no device chosen yet, and an answer only on an incoming port. extra may
     * carry only the keys listed for its kind, and end carries none.
     */
    override suspend fun signal(
        invitation: Invitation,
        kind: String,
        extra: JSONObject,
    ) = sendLock.withLock {
        requireInvitation(invitation)
        require(kind in setOf("invite", "answer", "candidate", "end"))
        require(kind != "invite" || outgoing && selectedPeerDevice == null)
        require(kind != "answer" || !outgoing)
        val allowed = when (kind) {
            "invite" -> setOf("mode", "sdp", "permit", "lifetime")
            "answer" -> setOf("sdp", "target")
            "candidate" -> setOf("candidate", "target")
            else -> emptySet()
        }
        require(extra.keys().asSequence().all(allowed::contains))
        // Copies extra through its string form so that the envelope fields are added to a fresh
        // object and the caller's extra is left unchanged.
        val payload = JSONObject(extra.toString())
            .put("v", 1)
            .put("kind", kind)
            .put("call_id", call)
            .put("device", deviceId)
            .put("com.taldero.call", "individual-v1")
        // Before a device is selected, only an outgoing port may send these kinds, and only
        // without a target. After selection the target must equal the selected device; for
        // example, an incoming port built with peer device D must send target D.
        if (kind == "answer" || kind == "candidate") {
            val selected = selectedPeerDevice
            if (selected == null) {
                require(outgoing && (!payload.has("target") || payload.isNull("target")))
            } else {
                require(payload.optString("target") == selected)
            }
        }
        // An invite must echo the port's mode and the invitation's permit, with an sdp of 1 to
        // 65536 characters. A missing lifetime reads as 0 and fails the 1..60000 range.
        if (kind == "invite") {
            require(
                payload.optString("mode") == mode &&
                    payload.optString("permit") == invitation.permit &&
                    payload.optString("sdp").length in 1..65_536 &&
                    payload.optInt("lifetime") in 1..60_000,
            )
        }
        if (kind == "answer") {
            require(payload.optString("sdp").length in 1..65_536)
        }
        if (kind == "candidate") {
            // A missing sdpMLineIndex reads as -1, which falls outside 0..64 and fails.
            val candidate = requireNotNull(payload.optJSONObject("candidate")) { "Candidate missing" }
            require(
                candidate.optString("candidate").length in 1..8_192 &&
                    candidate.optInt("sdpMLineIndex", -1) in 0..64,
            )
        }
        val data = payload.toString().toByteArray(Charsets.UTF_8)
        // Each send gets a fresh random transaction id, and only end is sent as terminal. The
        // encoded bytes are zeroed whether the request succeeds or throws.
        val reply = try {
            request(
                NativeCallRequest.send(
                    room,
                    "native-${UUID.randomUUID()}",
                    data,
                ),
                kind == "end",
            )
        } finally {
            data.fill(0)
        }
        // A 200 reply that lacks event_id still fails here with IllegalStateException.
        check(reply.optString("event_id").isNotEmpty()) { "Signal acknowledgment missing" }
    }

    /**
     * Polls are serialised by their own lock, separate from sends, so a poll can overlap a send.
     */
    override suspend fun poll(cursor: SignalCursor): SignalPage = pollLock.withLock {
        decoder.decode(request(NativeCallRequest.page(room, cursor)), cursor)
    }

    /**
     * When the check fails, its message lambda throws CallAuthorizationLost itself, so callers see
     * that exception rather than IllegalStateException.
     */
    fun transferPending(events: JSONArray): List<Signal> {
        check(bearer != null && generation.current(epoch) && !closing) {
            throw CallAuthorizationLost()
        }
        return decoder.transfer(events)
    }

    override suspend fun metrics(event: JSONObject) = Unit

    /**
     * Only sets the flag. The bearer and clients stay live, so an end signal can still be sent
     * before close.
     */
    fun beginClose() {
        closing = true
    }

    /**
     * Clearing the bearer makes any request still in flight fail its after-reply check.
     */
    override fun close() {
        bearer = null
        admission.close()
        http.close()
    }

    companion object {
        /**
         * Requires whoami to report exactly this user and device. It also requires an anchor page
         * with an empty chunk and no gaps, whose start becomes the initial cursor. Any failure
         * after the argument checks closes http before rethrowing (the caller closes it after a
         * failed check); on success the returned port holds http and releases it in close.
         */
        suspend fun prepare(
            http: NativeCallHttp,
            generation: CallSessionGeneration,
            epoch: Long,
            user: String,
            device: String,
            peer: String,
            peerDevice: String,
            room: String,
            call: String,
            mode: String,
            bearer: String,
            context: String,
        ): NativeMatrixCallPort {
            CallSessionPolicy.requireIdentity(user, device)
            // Administrator accounts call out without a fixed peer device.
            val administrator = user.startsWith("@administrador_")
            if (peerDevice.isEmpty()) {
                require(administrator)
            } else {
                CallSessionPolicy.requireIdentity(peer, peerDevice)
            }
            // Together with the branch above, this requires an administrator to have an empty
            // peer device and every other user a non-empty one.
            require(!administrator || peerDevice.isEmpty())
            CallSessionPolicy.requireBinding(user, peer, room, call, mode)
            require(
                bearer.isNotEmpty() &&
                    bearer.length <= 4_096 &&
                    bearer.none { it.isWhitespace() || it.isISOControl() },
            )
            // context must be exactly 43 characters drawn from letters, digits, underscore and
            // hyphen.
            require(context.matches(Regex("""[A-Za-z0-9_-]{43}""")))
            try {
                val whoami = prepareGet(generation, epoch, http, bearer, NativeCallRequest.whoami())
                if (whoami.optString("user_id") != user || whoami.optString("device_id") != device) {
                    throw CallAuthorizationLost()
                }
                val anchor = prepareGet(generation, epoch, http, bearer, NativeCallRequest.anchor(room))
                val chunk = anchor.optJSONArray("chunk")
                if (chunk == null || chunk.length() != 0 || anchor.has("gaps")) {
                    throw CallSignalGap()
                }
                val cursor = try {
                    SignalCursor(anchor.getString("start"))
                } catch (_: Exception) {
                    throw CallSignalGap()
                }
                val admissionHttp = NativeAdmissionHttps(http)
                val admission = NativeCallAdmission(
                    admissionHttp,
                    generation,
                    epoch,
                    user,
                    device,
                    peer,
                    room,
                    call,
                    mode,
                    bearer,
                    context,
                )
                val decoder = MatrixCallSignals(
                    user,
                    device,
                    peer,
                    room,
                    call,
                    peerDevice,
                    mode,
                )
                return NativeMatrixCallPort(
                    http,
                    generation,
                    epoch,
                    admission,
                    device,
                    peer,
                    peerDevice,
                    room,
                    call,
                    mode,
                    administrator,
                    decoder,
                    bearer,
                    cursor,
                )
            } catch (error: Throwable) {
                http.close()
                throw error
            }
        }

        /**
         * Applies the same epoch checks and reply limits as request, but has no bearer or closing
         * checks. Every non-200 status other than 401 and 403, including 400 and 404, becomes
         * NativeAdmissionUnavailable.
         */
        private suspend fun prepareGet(
            generation: CallSessionGeneration,
            epoch: Long,
            http: NativeCallHttp,
            token: String,
            request: NativeCallRequest,
        ): JSONObject {
            if (!generation.current(epoch)) throw CallAuthorizationLost()
            val reply = http.request(request, token)
            if (!generation.current(epoch)) throw CallAuthorizationLost()
            when (reply.status) {
                401, 403 -> throw CallAuthorizationLost()
                200 -> Unit
                else -> throw NativeAdmissionUnavailable()
            }
            if (reply.body.size > request.maximumReply) throw CallSignalGap()
            return try {
                JSONObject(reply.body.toString(Charsets.UTF_8))
            } catch (_: Exception) {
                throw CallSignalGap()
            }
        }
    }
}
