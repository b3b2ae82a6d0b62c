/*
 * After forty-five seconds, fails the call with connection-timeout unless the shared connected
 * flag has been set.
 */
package com.taldero.calls

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun CallCoordinator.watchConnection(
  connected: Ref.BooleanRef,
  current: Long,
  fail: (Long, String) -> Unit,
) {
  delay(45_000)
  if (!connected.element) {
    fail(current, "connection-timeout")
  }
}
