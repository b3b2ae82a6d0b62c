/*
 * Reads the history server: the inventory of rooms with their revisions, and one page of a room's
 * events from a cursor, backward or forward; a null cursor starts from the newest event.
 */
package com.taldero.history

interface HistoryReadPort {
    suspend fun inventory(): List<HistoryRoomRevision>

    suspend fun page(room: String, cursor: String?, backward: Boolean, limit: Int): HistoryPage
}
