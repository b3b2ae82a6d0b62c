/*
 * After twenty seconds, fails the call with network-lost unless the shared connected flag has been
 * set.
 */
package com.taldero.calls

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun CallCoordinator.watchNetwork(
  connected: Ref.BooleanRef,
  current: Long,
  fail: (Long, String) -> Unit,
) {
  delay(20_000)
  if (!connected.element) {
    fail(current, "network-lost")
  }
}
