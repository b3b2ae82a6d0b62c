/*
 * Pairs an actor with a generation; data-class equality compares both values.
 */
package com.taldero.history

data class HistoryFence(val actor: String, val generation: Long)
