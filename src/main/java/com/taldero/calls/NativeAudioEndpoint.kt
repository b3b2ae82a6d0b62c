/*
 * An immutable value describing an audio endpoint by id, label and numeric type.
 */
package com.taldero.calls

data class NativeAudioEndpoint(val id: String, val label: String, val type: Int)
