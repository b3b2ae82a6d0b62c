/*
 * Adds fence-scoped certification lookups and reconciliation on top of the basic checkpoint store
 * contract.
 */
package com.taldero.history

interface HistoryCacheStore : HistoryCheckpointStore {
    fun certified(fence: HistoryFence, room: String): HistoryCheckpoint

    fun isCertified(fence: HistoryFence, room: String, revision: Long): Boolean

    fun reconcile(fence: HistoryFence)
}
