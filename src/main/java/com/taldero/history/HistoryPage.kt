/*
 * One page of room events with the cursor it started from and the cursor to continue from, which
 * is null when the server has no more events in that direction.
 */
package com.taldero.history

data class HistoryPage(val start: String, val end: String?, val events: List<HistoryEvent>)
