/*
 * Asks the coordinator's port for a "check" admission on the lease's invitation and returns the
 * JSON reply.
 */
package com.taldero.calls

import org.json.JSONObject

internal class AdmissionCheck(private val coordinator: CallCoordinator, private val lease: AuthorizedCallLease) {
    suspend operator fun invoke(): JSONObject =
        coordinator.port.admit("check", lease.invitation)
}
