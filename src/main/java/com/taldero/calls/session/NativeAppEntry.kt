/*
 * Validates and rebuilds the web app URLs the Android entry opens, pinned to one https origin and
 * the app-v72 path. The intent checks classify a launch as home or resume, defaultTarget builds
 * the URL used when no link is given, and normalize rebuilds a supplied link from allow-listed
 * parts or returns null.
 */
package com.taldero.calls.session

import android.content.Intent
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

internal object NativeAppEntry {
    const val OPEN_ACTION = "com.taldero.mobile.OPEN"
    /**
     * Other query keys are dropped, not rejected.
     */
    private val keys = setOf("admin", "chat_room", "chat_event", "lesson_alarm", "lesson", "support", "user")
    private val screens = setOf("inicio", "audios", "grupos", "audiovisual", "chat", "perfil", "login", "textos")

    fun isHomeEntry(action: String?, data: String?): Boolean =
        data == null && (action == null || action == Intent.ACTION_MAIN || action == OPEN_ACTION)
    /**
     * OPEN_ACTION counts as home but never as resume, while the UPDATE action counts only as
     * resume.
     */
    fun isResumeEntry(action: String?, data: String?): Boolean =
        data == null && action != OPEN_ACTION &&
            (isHomeEntry(action, data) || action == "com.taldero.mobile.UPDATE")
    fun defaultTarget(
        action: String?,
        origin: String = "https://www.callhost.example",
        adminEntry: Boolean = false,
        ownedCall: Boolean = false
    ): String {
        return if (action == OPEN_ACTION || ownedCall) {
            normalize(null, origin, adminEntry)!!
        } else {
            normalize(null, origin, false)!!.substringBefore('#')
        }
    }

    fun normalize(
        value: String?,
        origin: String = "https://www.callhost.example",
        adminEntry: Boolean = false
    ): String? {
        // This check sits outside the try, so a bad origin throws instead of returning null.
        val expected = URI(origin).also {
            require(it.scheme == "https" && it.host != null && it.port == -1 &&
                it.rawPath.isNullOrEmpty() && it.rawUserInfo == null)
        }
        val sourcePrefix = mutableListOf("source=android")
        if (value == null) {
            // A supplied link takes admin only from its own query.
            if (adminEntry) sourcePrefix.add("admin=1")
            return origin + "/app-v72/?" + sourcePrefix.joinToString("&") + "#chat"
        }
        if (value.length > 4096) return null
        return try {
            val uri = URI(value)
            if (uri.scheme != "https" || uri.host != expected.host || uri.port != -1 ||
                uri.rawUserInfo != null || uri.rawPath !in setOf("/app-v72/", "/app-v72/index.html")) {
                return null
            }
            // Only allow-listed query keys are carried over; flag keys are normalized to "1".
            val entries = mutableMapOf<String, String>()
            for (entry in (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }) {
                val pair = entry.split('=', limit = 2)
                val key = URLDecoder.decode(pair[0], "UTF-8")
                if (key !in keys) continue
                val item = URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
                // Duplicates, values over 512 characters or control characters reject the whole
                // link.
                if (entries.containsKey(key) || item.length > 512 || item.any(Char::isISOControl)) return null
                if (key in setOf("admin", "support", "user")) {
                    if (item !in setOf("", "1")) return null
                    entries[key] = "1"
                } else {
                    entries[key] = item
                }
            }
            // source=android leads and kept keys follow in first-seen order, re-encoded, so
            // ?lesson=a%20b&x=1#perfil becomes ?source=android&lesson=a+b#perfil.
            val query = sourcePrefix + entries.map {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            val target = uri.fragment.takeIf { it in screens } ?: "chat"
            origin + "/app-v72/?" + query.joinToString("&") + "#" + target
        } catch (_: Exception) {
            null
        }
    }
}
