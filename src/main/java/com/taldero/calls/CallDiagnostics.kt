/*
 * Sampling settings; construction throws unless the interval is at least a second and the duration
 * covers one interval.
 */
package com.taldero.calls

data class CallDiagnostics(
  val sampleIntervalMs: Long,
  val maximumDurationMs: Long,
) {
  init {
    require(sampleIntervalMs >= 1_000 && maximumDurationMs >= sampleIntervalMs)
  }
}
