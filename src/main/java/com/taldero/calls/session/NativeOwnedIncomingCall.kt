/*
 * Holds an incoming call after its reservation. This includes the signal port and any pending
 * events that were already received.
 */
package com.taldero.calls.session

import com.taldero.calls.Invitation
import com.taldero.calls.SignalCursor
import org.json.JSONObject

class NativeOwnedIncomingCall(
    val reservation: String,
    val mode: String,
    val port: NativeMatrixCallPort,
    val invitation: Invitation,
    val pending: List<JSONObject>,
    val peerLabel: String
) {
    /**
     * Reads the port's initial cursor each time it is accessed; no copy is stored.
     */
    val cursor: SignalCursor get() = port.initialCursor
}
