/*
 * The launcher entry. It retires leftover browser tasks, then either brings the live browser task
 * forward (a plain launch or the update action) or opens the web app page that the entry asks for:
 * a link that NativeAppEntry accepts, otherwise the default page. The launch itself waits for this
 * window's focus (continueEntry), and browser errors are shown on this screen. The update action
 * also opens UpdateActivity above it.
 */
package com.taldero.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.taldero.calls.session.NativeAppEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppActivity : Activity() {
    private val app: TaldeRoApplication get() = application as TaldeRoApplication
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeBrowserSession.retireLegacyTasks(this)
        val panel = NativeUi.panel(this)
        panel.addView(NativeUi.title(this, "Mente Uno"))
        message = NativeUi.copy(this, "Abriendo la app…")
        panel.addView(message)
        NativeUi.install(this, panel, center = true)
        scope.launch { app.browser.error.collect { error -> if (error != null) message.text = error } }
        enter(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        enter(intent)
    }

    private fun enter(entry: Intent) {
        val action = entry.action
        val data = entry.dataString
        if (action == UPDATE_ACTION) startActivity(Intent(this, UpdateActivity::class.java))
        if (NativeAppEntry.isResumeEntry(action, data) && app.browser.resume()) {
            finish()
            return
        }
        val origin = app.calls.browserOrigin
        val target = data?.let { NativeAppEntry.normalize(it, origin) }
            ?: NativeAppEntry.defaultTarget(action, origin, ownedCall = app.calls.ticket() != null)
        app.browser.open(this, Uri.parse(target))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) app.browser.continueEntry(this)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val UPDATE_ACTION = "com.taldero.mobile.UPDATE"
    }
}
