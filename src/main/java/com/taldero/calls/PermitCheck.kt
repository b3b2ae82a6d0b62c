/*
 * Performs the same "check" admission on the lease invitation for the periodic authorization
 * watch.
 */
package com.taldero.calls

import org.json.JSONObject

internal class PermitCheck(private val coordinator: CallCoordinator, private val lease: AuthorizedCallLease) {
    suspend operator fun invoke(): JSONObject = coordinator.port.admit("check", lease.invitation)
}
