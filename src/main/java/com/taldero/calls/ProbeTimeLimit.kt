/*
 * Fails the call as "probe-time-limit" once the policy's maximum duration elapses, unless it is
 * cancelled first.
 */
package com.taldero.calls

import kotlinx.coroutines.delay

internal class ProbeTimeLimit(private val policy: CallDiagnostics, private val coordinator: CallCoordinator, private val current: Long) {
    suspend operator fun invoke() {
        delay(policy.maximumDurationMs)
        coordinator.fail(current, "probe-time-limit")
    }
}
