/*
 * Signals a candidate to the peer; any exception becomes a signalling-error failure for that
 * generation.
 */
package com.taldero.calls

import org.json.JSONObject

private suspend fun CallCoordinator.sendCandidate(
  invitation: Invitation,
  candidate: JSONObject,
  current: Long,
  fail: (Long, String) -> Unit,
) {
  try {
    // Prefers the selected peer device, then a non-empty invitation device, else JSON null.
    val target = port.selectedPeerDevice
      ?: invitation.device.takeIf { value -> value.isNotEmpty() }
      ?: JSONObject.NULL
    port.signal(
      invitation,
      "candidate",
      JSONObject()
        .put("candidate", candidate)
        .put("target", target)
    )
  } catch (e: Exception) {
    fail(current, "signalling-error")
  }
}
