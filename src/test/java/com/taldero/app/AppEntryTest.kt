/*
 * Robolectric tests launch AppActivity through Host and check what reaches the page and the
 * screen: the launch address, the hello sent by each of the CALLS and HISTORY sessions and their
 * answers to the page's acks, replies to unknown commands, the screen shown when no browser is
 * available, and how incoming links are filtered. Each test builds its own Host and keeps it in
 * the field, so the @After step closes it even when an assertion fails.
 */
package com.taldero.app

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import com.taldero.stubs.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppEntryTest {
    private var host: Host? = null

    @After fun close() { host?.close() }

    @Test
    fun launcherOpensTheWebAppAndBothSessionsGreetThePage() {
        val host = Host().also { host = it }
        host.launch()
        // A plain launch loads the default address, whose only query key is source.
        assertEquals("https://www.callhost.example/app-v72/?source=android", host.browser.url.toString())
        val hellos = host.messages("hello").map { it.getString("protocol") }
        // Both sessions greet in a fixed order, calls before history.
        assertEquals(listOf(Host.CALLS, Host.HISTORY), hellos)
        // The page's acks reached each session, which answered on its own protocol.
        assertEquals(Host.CALLS, host.messages("projection").single().getString("protocol"))
        assertEquals(Host.HISTORY, host.messages("state").single().getString("protocol"))
    }

    @Test
    fun reopeningBringsTheLiveBrowserTaskForward() {
        val host = Host().also { host = it }
        host.launch()
        // A second launch finishes the new entry activity and brings the existing task forward.
        // The calls hello still counts one, so the page was not greeted a second time.
        val entry = host.launch().get()
        assertTrue(entry.isFinishing)
        val task = host.app.getSystemService(ActivityManager::class.java).appTasks.single()
        assertTrue(shadowOf(task).hasMovedToFront())
        assertEquals(1, host.messages("hello").count { it.getString("protocol") == Host.CALLS })
    }

    @Test
    fun pageMessagesAreRoutedByProtocol() {
        val host = Host().also { host = it }
        host.launch()
        // Each protocol answers an unknown command itself, tagged with its own protocol and ok
        // false.
        val history = host.command(Host.HISTORY, "unknown", JSONObject())!!
        assertEquals(Host.HISTORY, history.getString("protocol"))
        assertEquals(false, history.getBoolean("ok"))
        val calls = host.command(Host.CALLS, "unknown", JSONObject())!!
        assertEquals(Host.CALLS, calls.getString("protocol"))
        assertEquals(false, calls.getBoolean("ok"))
    }

    @Test
    fun withoutACompatibleBrowserTheScreenSaysSo() {
        val host = Host(withBrowser = false).also { host = it }
        val entry = host.launch().get()
        assertTrue(host.texts(entry).any { it.text == "Se necesita un navegador compatible con la app" })
    }

    @Test
    fun refusedLinkOpensTheDefaultPageAndAcceptedLinkKeepsItsKeys() {
        val host = Host().also { host = it }
        // A link carrying the admin key is refused as a whole, so the default address loads and
        // its fragment is dropped.
        host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.callhost.example/app-v72/?admin=2#perfil")).setClass(host.app, AppActivity::class.java))
        assertEquals("https://www.callhost.example/app-v72/?source=android", host.browser.url.toString())
        // normalize keeps chat_room, re-encoding "sala%201" as "sala+1", drops tracking, keeps the
        // fragment and puts source=android first.
        assertEquals(
            "https://www.callhost.example/app-v72/?source=android&chat_room=sala+1#perfil",
            com.taldero.calls.session.NativeAppEntry.normalize("https://www.callhost.example/app-v72/?chat_room=sala%201&tracking=x#perfil", "https://www.callhost.example"),
        )
    }

}
