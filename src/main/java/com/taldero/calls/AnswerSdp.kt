/*
 * Answers the invitation's SDP through the transport using the ice object from the accepted reply.
 */
package com.taldero.calls

import org.json.JSONObject

private suspend fun CallCoordinator.answerSdp(
  invitation: Invitation,
  accepted: JSONObject,
): String =
  transport!!.answer(invitation.sdp, accepted.getJSONObject("ice"))
