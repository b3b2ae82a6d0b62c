/*
 * Tracks local and remote camera-mute flags as versioned JSON messages. A local change increments
 * the revision that payload encodes, and receive applies a remote message only when its revision
 * is newer.
 */
package com.taldero.calls

import org.json.JSONObject

class MediaCameraState(initialMuted: Boolean) {
    private var muted = initialMuted
    private var revision = 0L
    private var received = -1L
    var remoteMuted = true
        private set
    fun local(value: Boolean) { if (muted != value) { check(revision < 9_007_199_254_740_991L); muted = value; revision++ } }
    fun payload(): ByteArray = JSONObject().put("v", 1).put("revision", revision).put("cameraMuted", muted).toString().toByteArray(Charsets.UTF_8)
    fun receive(bytes: ByteArray): Boolean {
        if (bytes.size > 1024) return false
        return try {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // Requires exactly these three keys and v equal to 1. For example,
            // {"v":1,"revision":3,"cameraMuted":true} passes, and any extra key fails.
            if (json.keys().asSequence().toSet() != setOf("v", "revision", "cameraMuted") || json.get("v") != 1) return false
            val rawRevision = json.get("revision")
            if (rawRevision !is Int && rawRevision !is Long) return false
            val incoming = (rawRevision as Number).toLong()
            // Drops stale or repeated revisions: after revision 5 is accepted, another 5 or a 4
            // returns false and leaves remoteMuted unchanged.
            if (incoming !in 0L..9_007_199_254_740_991L || incoming <= received || json.get("cameraMuted") !is Boolean) return false
            received = incoming; remoteMuted = json.getBoolean("cameraMuted"); true
        } catch (e: Exception) { false }
    }
}
