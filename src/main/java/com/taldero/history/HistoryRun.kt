/*
 * Outcome of one continuity pass.
 */
package com.taldero.history

enum class HistoryRun { COMPLETE, PENDING, STALE, REVOKED }
