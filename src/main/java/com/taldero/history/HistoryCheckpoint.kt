/*
 * Holds one room's state: a revision, loaded events, optional forward and backward strings, and
 * flags that default to an initial, not caught-up "start".
 */
package com.taldero.history

data class HistoryCheckpoint(
    val room: String,
    val revision: Long = 0L,
    val events: List<HistoryEvent> = emptyList(),
    val forward: String? = null,
    val backward: String? = null,
    val initial: Boolean = true,
    val initialDone: Boolean = false,
    val caughtUp: Boolean = false,
    val boundary: String = "start",
)
