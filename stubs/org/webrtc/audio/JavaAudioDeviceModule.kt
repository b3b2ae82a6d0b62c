/*
 * Stand-in for WebRTC's Java audio device module (io.github.webrtc-sdk:android): it keeps the
 * audio source and attributes it is built with and opens no audio device.
 */
package org.webrtc.audio

import android.content.Context
import android.media.AudioAttributes

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor(private val audioSource: Int, private val attributes: AudioAttributes?) : AudioDeviceModule {
    class Builder internal constructor(private val context: Context) {
        private var source = 0
        private var attributes: AudioAttributes? = null
        fun setAudioSource(value: Int) = apply { source = value }
        fun setAudioAttributes(value: AudioAttributes) = apply { attributes = value }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(source, attributes)
    }

    fun release() = Unit

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}
