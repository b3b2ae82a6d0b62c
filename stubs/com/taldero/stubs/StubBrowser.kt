/*
 * Stand-in for the Custom Tabs browser (com.android.chrome), a host program that can't run here.
 * It keeps its sessions, answers the origin check for the sites it is told declare this app,
 * reports navigation and tab-shown events for the page it is asked to open, opens the postMessage
 * channel once that page has loaded, and carries messages both ways between the app's session and
 * the page side, which the host (tests, the start) plays through page and toApp.
 */
package com.taldero.stubs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken

class StubBrowser : CustomTabsService() {
    val sites = mutableSetOf<String>()
    val page = mutableListOf<String>()
    var pageListener: (String) -> Unit = {}
    var url: Uri? = null
        private set
    private var token: CustomTabsSessionToken? = null
    private var channel = false

    override fun warmup(flags: Long) = true
    override fun newSession(sessionToken: CustomTabsSessionToken): Boolean { token = sessionToken; channel = false; return true }
    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = true
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?): Boolean {
        val verified = relation == RELATION_USE_AS_ORIGIN && origin.scheme == "https" && origin.toString() in sites
        sessionToken.callback?.onRelationshipValidationResult(relation, origin, verified, null)
        return true
    }

    // The channel opens only for the session whose page has loaded from that origin.
    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri): Boolean {
        val loaded = url ?: return false
        if (sessionToken != token || postMessageOrigin.host != loaded.host) return false
        channel = true
        sessionToken.callback?.onMessageChannelReady(null)
        return true
    }

    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?): Int {
        if (!channel || sessionToken != token) return RESULT_FAILURE_MESSAGING_ERROR
        page += message
        pageListener(message)
        return RESULT_SUCCESS
    }

    // The host hands over the Trusted Web Activity intent the app started; the browser loads it.
    fun open(intent: Intent) {
        val session = checkNotNull(CustomTabsSessionToken.getSessionTokenFromIntent(intent)) { "Not a Custom Tabs intent" }
        check(session == token) { "Unknown session" }
        url = intent.data
        channel = false
        session.callback?.apply {
            onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null)
            onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null)
            onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null)
        }
    }

    // A message from the page to the app.
    fun toApp(message: String) {
        check(channel) { "No message channel" }
        token?.callback?.onPostMessage(message, null)
    }
}
