/*
 * Creates an offer SDP from the transport using the accepted reply's ice object.
 */
package com.taldero.calls

import org.json.JSONObject

private suspend fun CallCoordinator.offerSdp(
  accepted: JSONObject,
): String =
  transport!!.offer(accepted.getJSONObject("ice"))
