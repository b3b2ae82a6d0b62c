/*
 * Carries the identity, mode, invitation, bearer and context for one incoming call. The peer label
 * has a default.
 */
package com.taldero.calls.session

import com.taldero.calls.Invitation

class NativeIncomingBinding(
    val user: String,
    val device: String,
    val mode: String,
    val invitation: Invitation,
    val bearer: String,
    val context: String,
    val peerLabel: String = "Sesión Ejemplo"
)
