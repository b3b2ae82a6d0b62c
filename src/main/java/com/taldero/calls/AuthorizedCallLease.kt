/*
 * Checks each admission reply for a call and keeps the current permit and the chosen peer device.
 * renewAdmission turns a JSON reply into typed values and passes them to renew, which applies
 * different rules to outgoing and incoming calls.
 */
package com.taldero.calls

import org.json.JSONObject

internal class AuthorizedCallLease(
    initial: Invitation,
    private val deviceId: String,
    private val outgoing: Boolean = false,
) {
    var invitation = initial
        private set
    var selectedPeerDevice: String? = null
        private set

    fun renewAdmission(reply: JSONObject) {
        // A missing or JSON null device becomes an empty string, which renew reads as no
        // selection.
        val selected = when (val value = reply.opt("selected_device")) {
            null, JSONObject.NULL -> ""
            is String -> value
            else -> throw IllegalArgumentException("Invalid selected device")
        }
        val permit = when (val value = reply.opt("permit")) {
            null, JSONObject.NULL -> null
            is String -> value
            else -> throw IllegalArgumentException("Invalid call permit")
        }
        val phase = reply.optString("phase")
        require(phase in setOf("preparing", "ringing", "connected")) { "Invalid admission phase" }
        // Incoming leases always pass connected as true, while outgoing ones pass it only in the
        // connected phase, so preparing and ringing replies must carry no device.
        renew(reply.optBoolean("allowed"), selected, permit.takeUnless { it.isNullOrBlank() }, !outgoing || phase == "connected")
    }

    fun renew(allowed: Boolean, selectedDevice: String, permit: String?, connected: Boolean = true) {
        check(allowed) { "Admission denied" }
        if (outgoing) {
            if (connected) {
                require(selectedDevice.isNotBlank() &&
                    selectedDevice.length <= 128 &&
                    selectedDevice.none(Char::isISOControl)
                )
                // Once a peer device is chosen it must stay the same for the call
                selectedPeerDevice?.let { check(it == selectedDevice) { "Selected device changed" } }
            } else {
                check(selectedDevice.isEmpty() && selectedPeerDevice == null) { "Unexpected selection" }
            }
        } else {
            // An incoming lease is admitted only when the reply names this device's own id.
            check(selectedDevice == deviceId) { "Admission denied" }
        }
        // A blank or missing permit keeps the current one
        val nextPermit = permit.takeUnless { it.isNullOrBlank() } ?: invitation.permit
        require(nextPermit.length in 1..8192 && nextPermit.none(Char::isISOControl)) { "Invalid call permit" }
        // Fields change only after every check passes, so a failed renewal leaves the lease as it
        // was.
        if (outgoing && connected) selectedPeerDevice = selectedDevice
        invitation = invitation.copy(permit = nextPermit)
    }
}
