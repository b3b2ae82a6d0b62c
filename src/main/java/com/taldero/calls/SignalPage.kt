/*
 * One decoded page: the cursor to read from next, plus the signals that are new.
 */
package com.taldero.calls

data class SignalPage(
    val cursor: SignalCursor,
    val signals: List<Signal>
)
