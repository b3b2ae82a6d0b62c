/*
 * An immutable event record holding an id, a numeric timestamp and JSON text.
 */
package com.taldero.history

data class HistoryEvent(val id: String, val timestamp: Long, val json: String)
