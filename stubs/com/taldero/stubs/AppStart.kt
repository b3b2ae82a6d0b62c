/*
 * The start: runs the app under Robolectric, its host here, from the launcher intent with the
 * stand-ins of stubs/ in place, and prints what the app shows and sends. Run through surefire
 * (README), which gives it the hosts file and trust store settings.
 */
package com.taldero.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host().use { host ->
            val entry = host.launch().get()
            println("App screen: " + texts(entry.window.decorView).joinToString(" | "))
            println("Browser opened: ${host.browser.url}")
            host.browser.page.forEach { println("App to page: $it") }
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
