/*
 * One room listed by the history server with the revision its events have reached.
 */
package com.taldero.history

data class HistoryRoomRevision(val room: String, val revision: Long)
