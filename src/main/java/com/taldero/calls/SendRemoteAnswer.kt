/*
 * Hands the remote SDP answer from a JSON message to the existing call transport.
 */
package com.taldero.calls

import org.json.JSONObject

internal class SendRemoteAnswer(
    private val coordinator: CallCoordinator,
    private val value: JSONObject,
) {
    suspend operator fun invoke() {
        coordinator.transport!!.remoteAnswer(value.getString("sdp"))
    }
}
