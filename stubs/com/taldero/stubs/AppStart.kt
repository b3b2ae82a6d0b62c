/*
 * The start: runs the app under Robolectric, its host here, from the launcher intent with the
 * stand-ins of stubs/ in place, and prints what the app shows and sends. Run through surefire
 * (README), which gives it the hosts file and trust store settings.
 */
package com.taldero.stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host().use { host ->
            val entry = host.launch().get()
            println("App screen: " + host.texts(entry).joinToString(" | ") { it.text })
            println("Browser opened: ${host.browser.url}")
            host.browser.page.forEach { println("App to page: $it") }
        }
    }

}
