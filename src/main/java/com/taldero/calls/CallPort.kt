/*
 * Defines the calling backend's contract: admission actions on an invitation, cursor-paged signal
 * polling, peer signalling and metrics, plus the local device identity and an optional chosen peer
 * device.
 */
package com.taldero.calls

import com.taldero.calls.session.NativeAdmissionUnavailable
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

interface CallPort {
    suspend fun admit(action: String, invitation: Invitation): JSONObject
    @Throws(NativeAdmissionUnavailable::class, UnsupportedEncodingException::class, JSONException::class)
    suspend fun poll(cursor: SignalCursor): SignalPage
    suspend fun signal(invitation: Invitation, kind: String, extra: JSONObject = JSONObject())
    suspend fun metrics(event: JSONObject)
    val deviceId: String
    val outgoing: Boolean get() = false
    val selectedPeerDevice: String? get() = null
    /**
     * Unless an implementation overrides it, choosing a peer device always throws
     * CallAuthorizationLost.
     */
    fun selectPeerDevice(device: String): Unit = throw CallAuthorizationLost()
}
