/*
 * Adds a single open call to Closeable, giving an open-then-close lifecycle.
 */
package com.taldero.history

import java.io.Closeable

interface HistoryHintStream : Closeable {
    fun open()
}
