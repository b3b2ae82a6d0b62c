/*
 * One accepted call signal: its event id, its server timestamp and its JSON content.
 */
package com.taldero.calls

import org.json.JSONObject

data class Signal(
    val id: String,
    val timestamp: Long,
    val content: JSONObject
)
