/*
 * Drives one call through Host commands for tests, with fixed room, call id, accounts and devices.
 * The outgoing flag chooses whether the app's user is the admin or the client; on host.server the
 * call always has admin as caller and client as callee. Building the fixture registers the user's
 * device token and creates the server call. bind reserves the call and records its reservation id,
 * own then accepts or starts it, and present opens CallActivity. phase, signals and fromPeer wait
 * on the process view, read room events and post events as the peer.
 */
package com.taldero.calls

import android.Manifest
import com.taldero.app.CallActivity
import com.taldero.app.CallProcess
import com.taldero.app.CallService
import com.taldero.app.TaldeRoApplication
import com.taldero.stubs.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// One call between the app's user and a peer, with the peer's side at the stand-in server.
class CallFixture(val host: Host, val outgoing: Boolean = false, val mode: String = "audio") {
    val client = "@cliente_7:chat.callhost.example"
    val admin = "@administrador_1:chat.callhost.example"
    val room = "!llamada7:chat.callhost.example"
    val callId = "call-7"
    /**
     * For an outgoing call the user is the admin, matching the server call's caller; for an
     * incoming one the user is the client.
     */
    val user = if (outgoing) admin else client
    val peer = if (outgoing) client else admin
    val device = if (outgoing) "DEVADMIN" else "DEVCLIENT"
    val peerDevice = if (outgoing) "DEVCLIENT" else "DEVADMIN"
    val process: CallProcess get() = (host.app as TaldeRoApplication).calls
    val serverCall = host.server.call(callId, room, caller = admin, callee = client, permit = "permit-7")
    /**
     * Stays null until a bind succeeds, and is then the requestId of the most recent successful
     * bind.
     */
    var reservation: String? = null

    init {
        host.server.account("token-$device", user, device)
    }

    /**
     * The invitation expires 30 seconds from now by default. Outgoing invitations carry an empty
     * device and sdp; incoming ones carry the peer's device and an offer.
     */
    fun invitation(expiresAt: Long = System.currentTimeMillis() + 30_000) = JSONObject()
        .put("id", callId).put("room", room).put("peer", peer)
        .put("device", if (outgoing) "" else peerDevice).put("permit", "permit-7")
        .put("sdp", if (outgoing) "" else sdp("taldero-media-v1")).put("expiresAt", expiresAt)

    /**
     * A failed bind leaves the reservation as it was; the bearer is the same token registered when
     * the fixture was built.
     */
    fun bind(user: String = this.user, invitation: JSONObject = invitation()): JSONObject = host.command(
        Host.CALLS, "bind", JSONObject().put("user", user).put("device", device).put("mode", mode).put("bearer", "token-$device")
            .put("context", "c".repeat(43)).put("invitation", invitation).put("peerLabel", "Sesión Nube Azul"),
    )!!.also { if (it.getBoolean("ok")) reservation = it.getString("requestId") }

    // bind, then accept (incoming) or start (outgoing) the reservation.
    fun own() {
        assertEquals(true, bind().getBoolean("ok"))
        val payload = JSONObject().put("reservation", reservation).put("callId", callId)
        // The reservation payload is shared; only accept also gets an empty pending array.
        val result = if (outgoing) host.command(Host.CALLS, "start", payload) else host.command(Host.CALLS, "accept", payload.put("pending", org.json.JSONArray()))
        assertEquals(true, result!!.getBoolean("ok"))
    }

    // present opens CallActivity above the browser; with permission the call service runs it.
    fun present(grant: Boolean = true): ActivityController<CallActivity> {
        // Without grant the permissions stay denied, so CallActivity asks for them, and the call
        // service is not started here.
        if (grant) shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        assertEquals(true, host.command(Host.CALLS, "present", JSONObject().put("reservation", reservation))!!.getBoolean("ok"))
        val screen = host.started(CallActivity::class.java)
        if (grant) host.service(CallService::class.java)
        return screen
    }

    /**
     * Waits until the process view reports the expected phase.
     */
    fun phase(expected: String) = assertEquals(expected, host.waitFor { process.view.value.phase.takeIf { it == expected } })

    /**
     * Selects room events sent by one account whose content kind matches, in server order.
     */
    fun signals(sender: String, kind: String) = host.server.events(room).filter { it.getString("sender") == sender && it.getJSONObject("content").optString("kind") == kind }

    /**
     * Posts as the peer with version 1, the call id, the peer's device and the call marker key;
     * the extra object passed in is changed in place.
     */
    fun fromPeer(kind: String, extra: JSONObject = JSONObject()) = host.server.post(
        room, peer, extra.put("v", 1).put("kind", kind).put("call_id", callId).put("device", peerDevice).put("com.taldero.call", "individual-v1"),
    )

    companion object {
        // The smallest offer used here: one audio line plus a data channel whose label is the
        // argument.
        fun sdp(label: String) = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" +
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=label:$label\r\n"
    }
}
