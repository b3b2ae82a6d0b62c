/*
 * A paging cursor whose constructor throws unless the value is nonempty, at most 8192 chars and
 * free of control characters.
 */
package com.taldero.calls

data class SignalCursor(val value: String) {
    init {
        require(
            value.isNotEmpty() &&
                value.length <= 8192 &&
                value.none(Char::isISOControl)
        )
    }
}
