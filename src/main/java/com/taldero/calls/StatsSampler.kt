/*
 * Polls transport stats at the policy's sample interval until the scope ends or the call is done.
 * Each sample is reported on the separate work scope. A round with no transport is skipped, but
 * the delay still applies.
 */
package com.taldero.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class StatsSampler(private val coordinator: CallCoordinator, private val policy: CallDiagnostics, private val work: CoroutineScope) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive && !coordinator.done.isCompleted) {
            coordinator.transport?.stats { stats ->
                work.launch { NativeSampleReport(coordinator, stats)() }
            }
            delay(policy.sampleIntervalMs)
        }
    }
}
