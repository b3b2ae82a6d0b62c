/*
 * Keeps a running call authorized by re-admitting its lease through PermitCheck on each cycle. It
 * also confirms the answering device, renews the lease, reselects the peer device and refreshes
 * the transport's ICE configuration. A definitive rejection or an argument or state error fails
 * the call under the `current` id. Other errors fail it only once a minute has passed without a
 * successful check.
 */
package com.taldero.calls

import android.os.SystemClock

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal class AuthorizationWatch(
    private val coordinator: CallCoordinator,
    private val outgoing: Boolean,
    private val answered: AtomicBoolean,
    private val lease: AuthorizedCallLease,
    private val current: Long,
) {
    // Re-checks the admission every 30 s; transient failures are tolerated until 60 s pass without a successful check.
    suspend operator fun invoke(scope: CoroutineScope) {
        // The time of the last successful check, starting from launch, so the 60 s window counts
        // from the last success.
        var lastSuccess = SystemClock.elapsedRealtime()
        // The loop also stops once the coordinator's done signal completes.
        while (scope.isActive && !coordinator.done.isCompleted) {
            delay(30_000L)
            try {
                // A check that takes over 5 s is a transient failure, like any other error below.
                val result = withTimeoutOrNull(5_000L) {
                    PermitCheck(coordinator, lease)()
                } ?: throw TimeoutException()
                // An incoming call must still be selected on this device, and an outgoing call
                // that has been answered must still target the peer device already selected on the
                // port.
                if (!result.optBoolean("allowed") ||
                    (!outgoing && result.optString("selected_device") != coordinator.port.deviceId) ||
                    (outgoing && answered.get() && result.optString("selected_device") != coordinator.port.selectedPeerDevice)
                ) {
                    coordinator.fail(current, "permission-lost")
                    return
                }
                // The lease is renewed before lease.selectedPeerDevice is read, so the port
                // receives the value from this check.
                lease.renewAdmission(result)
                if (outgoing) lease.selectedPeerDevice?.let { coordinator.port.selectPeerDevice(it) }
                coordinator.transport?.configure(result.getJSONObject("ice"))
                lastSuccess = SystemClock.elapsedRealtime()
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the generic handler
                // below.
                throw e
            } catch (_: CallAuthorizationLost) {
                coordinator.fail(current, "permission-lost")
                return
            } catch (_: IllegalArgumentException) {
                coordinator.fail(current, "authorization-invalid")
                return
            } catch (_: IllegalStateException) {
                coordinator.fail(current, "authorization-invalid")
                return
            } catch (_: Exception) {
                // For example, the last success is at 100 s and checks fail at 130 s and 160 s.
                // The second failure is 60 s after that success, so the call fails.
                if (SystemClock.elapsedRealtime() - lastSuccess >= 60_000L) {
                    coordinator.fail(current, "authorization-unavailable")
                }
            }
        }
    }
}
