/*
 * Issues increasing epochs, and only the latest from replace() is current; revoke clears it only
 * for that same epoch, so a stale epoch never ends a newer session.
 */
package com.taldero.calls.session

class CallSessionGeneration {
    private var generation = 0L
    private var active: Long? = null

    @Synchronized
    fun replace(): Long {
        generation += 1
        active = generation
        return generation
    }

    @Synchronized
    fun current(epoch: Long): Boolean = active == epoch

    @Synchronized
    fun revoke(epoch: Long): Boolean {
        if (active != epoch) return false
        active = null
        return true
    }
}
