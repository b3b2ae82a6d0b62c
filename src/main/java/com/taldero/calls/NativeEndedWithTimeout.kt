/*
 * Sends a native-ended metrics event with the stop reason, a timestamp, zero media tracks and a
 * released owner.
 */
package com.taldero.calls

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

private suspend fun CallCoordinator.nativeEndedWithTimeout() {
  // A stalled report is abandoned after two seconds.
  withTimeoutOrNull(2_000L) {
    try {
      port.metrics(
        JSONObject()
          .put("type", "native-ended")
          .put("reason", stopReason)
          .put("at", System.currentTimeMillis())
          .put("mediaTracks", 0)
          .put("ownerReleased", true)
      )
    } catch (e: Exception) {
      // Reporting failures are ignored.
    }
  }
}
