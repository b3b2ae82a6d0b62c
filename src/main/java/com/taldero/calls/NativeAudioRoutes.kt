/*
 * Lists the available audio endpoints with an optional current one; both are empty by default.
 */
package com.taldero.calls

data class NativeAudioRoutes(
    val available: List<NativeAudioEndpoint> = emptyList(),
    val current: String? = null
)
