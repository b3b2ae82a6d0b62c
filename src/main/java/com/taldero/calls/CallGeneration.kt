/*
 * Issues increasing tokens allowing one active call at a time; stale holders fail current and
 * finish checks.
 */
package com.taldero.calls

class CallGeneration {
  private var revision = 0L
  private var active: Long? = null

  @Synchronized fun begin(): Long {
    // Throws until the active token is finished.
    check(active == null) { "Call already active" }
    revision += 1
    active = revision
    return revision
  }

  @Synchronized fun current(token: Long): Boolean =
    active == token

  @Synchronized fun finish(token: Long): Boolean {
    if (active != token) return false
    active = null
    return true
  }
}
