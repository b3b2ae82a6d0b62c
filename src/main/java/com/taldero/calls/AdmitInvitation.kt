/*
 * Outgoing invitations are checked and incoming ones accepted through the port, returning its
 * reply.
 */
package com.taldero.calls

import org.json.JSONObject

private suspend fun CallCoordinator.admitInvitation(
  outgoing: Boolean,
  invitation: Invitation,
): JSONObject =
  port.admit(if (outgoing) "check" else "accept", invitation)
