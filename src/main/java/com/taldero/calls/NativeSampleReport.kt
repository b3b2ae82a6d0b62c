/*
 * Sends one audio stats sample to the port's metrics with a wall-clock timestamp. Any failure is
 * dropped, so reporting never disturbs the call.
 */
package com.taldero.calls

import org.json.JSONArray
import org.json.JSONObject

internal class NativeSampleReport(private val coordinator: CallCoordinator, private val metrics: JSONArray) {
    suspend operator fun invoke() {
        try {
            coordinator.port.metrics(
                JSONObject()
                    .put("type", "native-sample")
                    .put("at", System.currentTimeMillis())
                    .put("audio", metrics)
            )
        } catch (_: Exception) {
        }
    }
}
