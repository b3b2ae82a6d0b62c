/*
 * Declares checkpoint storage keyed by room, with every call scoped by a fence; put reports
 * success as a Boolean, while revoke and retain act across rooms.
 */
package com.taldero.history

interface HistoryCheckpointStore {
    fun revoke(fence: HistoryFence)

    fun current(): HistoryFence

    fun get(fence: HistoryFence, room: String): HistoryCheckpoint?

    fun retain(fence: HistoryFence, rooms: Set<String>)

    fun put(fence: HistoryFence, value: HistoryCheckpoint): Boolean

    fun remove(fence: HistoryFence, room: String)
}
