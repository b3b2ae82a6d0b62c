/*
 * Hosts the Trusted Web Activity launch in a task of its own: it hands itself to the browser
 * session with its hand-off id, and once the browser runs above it, coming back to it closes the
 * task.
 */
package com.taldero.app

import android.app.Activity
import android.os.Bundle

class BrowserHostActivity : Activity() {
    private var hosted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as TaldeRoApplication).browser.launchHost(this, intent.getStringExtra(NativeBrowserSession.HOST_ENTRY))
    }

    internal fun browserHosted() {
        hosted = true
    }

    override fun onRestart() {
        super.onRestart()
        if (hosted) finishAndRemoveTask()
    }
}
