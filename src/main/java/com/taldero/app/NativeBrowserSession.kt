/*
 * Binds to a Custom Tabs browser service, checks that the app's origin passes the use-as-origin
 * relationship, and opens the web app as a Trusted Web Activity in its own task, relaying
 * postMessage traffic to and from the calls and history components. Control flows from open to
 * binding, then onCustomTabsServiceConnected, then validateRelationship and launchPending, which
 * either starts the trusted intent in an existing browser task or hands off to
 * BrowserHostActivity, whose launchHost builds it. Once the relationship is verified and a
 * navigation finishes, requestChannel asks for a message channel; onMessageChannelReady attaches
 * both bridges and detach removes them. Task-list checks (prepareEntry, task, hasDocument) retire
 * leftover browser tasks so each entry gets one task. The flags below are shared by the coroutine
 * scope and the browser callbacks.
 */
package com.taldero.app

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RecentTaskInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.browser.trusted.Token
import androidx.browser.trusted.TrustedWebActivityIntentBuilder

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

class NativeBrowserSession(private val app: TaldeRoApplication) {
    private val calls = app.calls
    private val history = app.history
    /**
     * Parsed once; relationship results and channel requests are matched against this exact Uri,
     * so it is the same value passed to validateRelationship and requestPostMessageChannel.
     */
    private val origin = Uri.parse(calls.browserOrigin)
    /**
     * SupervisorJob keeps a failing launch job from cancelling the collector started in init;
     * Main.immediate runs a launch inline when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableError = MutableStateFlow<String?>(null)
    private var session: CustomTabsSession? = null
    /**
     * Entry activity waiting to be replaced by the browser, plus the Uri to open; held weakly so a
     * destroyed entry activity is not retained, and cleared once a launch is handed off.
     */
    private var pending: Pair<WeakReference<Activity>, Uri>? = null
    private var launchJob: Job? = null
    private var bound = false
    /**
     * Gates: verified means the origin check passed, ready means the channel is open, navigated
     * means the last navigation finished, and requested means the browser accepted a channel
     * request.
     */
    private var verified = false
    private var ready = false
    private var navigated = false
    private var requested = false
    /**
     * Set when the history bridge asks for activation and consumed by activateHistoryWhenIdle once
     * it can present.
     */
    private var historyActivationPending = false
    /**
     * Handles returned by attachBrowser, given back to detachBrowser.
     */
    private var browserOwner: Any? = null
    private var historyBrowserOwner: Any? = null
    private var browserPackage: String? = null
    /**
     * Task hosting the trusted activity; task() falls back to it when no task's base intent
     * carries the session token.
     */
    private var hostTaskId: Int? = null
    /**
     * Outstanding hand-off to BrowserHostActivity; its id travels as the HOST_ENTRY extra so
     * launchHost can reject stale hosts.
     */
    private var hostRequest: HostRequest? = null
    /**
     * Lets prepareEntry reconcile tasks once per service connection; onServiceDisconnected resets
     * it.
     */
    private var entryReconciled = false
    val error: StateFlow<String?> = mutableError.asStateFlow()

    init {
        scope.launch {
            // Each time the call view reaches phase "ended", a deferred history activation gets
            // another chance to run.
            calls.view.collect { state ->
                if (state.phase == "ended") activateHistoryWhenIdle()
            }
        }
    }

    private val callback = object : CustomTabsCallback() {
        override fun onRelationshipValidationResult(relation: Int, requestedOrigin: Uri, result: Boolean, extras: Bundle?) {
            // Only the use-as-origin result for this exact origin counts; other relations or
            // origins are ignored.
            if (relation != CustomTabsService.RELATION_USE_AS_ORIGIN || requestedOrigin != origin) return
            verified = result
            // A failed check tears down any channel and bridges; a pass asks for a channel, which
            // still waits until navigated is true.
            if (!result) detach() else requestChannel()
        }

        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            if (navigationEvent == TAB_SHOWN) {
                browserVisible = true
                activateHistoryWhenIdle()
            }
            if (navigationEvent == TAB_HIDDEN) browserVisible = false
            // A new navigation invalidates the current channel: bridges are detached and requested
            // is cleared, so NAVIGATION_FINISHED asks for a fresh channel.
            if (navigationEvent == NAVIGATION_STARTED) {
                navigated = false
                detach()
            }
            if (navigationEvent == NAVIGATION_FINISHED) {
                navigated = true
                requestChannel()
            }
        }

        override fun onMessageChannelReady(extras: Bundle?) {
            // A channel that arrives without a verified origin or without a request this class
            // made is ignored.
            if (!verified || !requested) return
            ready = true
            // The sender drops messages unless the channel is still ready and verified; the
            // presenter opens CallActivity for the owned ticket and signals failure to calls by
            // throwing.
            browserOwner = calls.attachBrowser(
                { message -> if (ready && verified) session?.postMessage(message, null) },
                {
                    val ticket = calls.ticket() ?: throw IllegalStateException("No owned call")
                    val intent = Intent(app, CallActivity::class.java).putExtra("ticket", ticket)
                    if (!present(intent)) throw IllegalStateException("Native screen unavailable")
                }
            )
            calls.commands.connectVerifiedOrigin(origin.toString())
            // The history bridge's activation request is recorded and tried at once; if it cannot
            // present yet, the flag stays set until TAB_SHOWN or a call ending retries it.
            historyBrowserOwner = history.attachBrowser(
                { message -> if (ready && verified) session?.postMessage(message, null) },
                {
                    historyActivationPending = true
                    activateHistoryWhenIdle()
                }
            )
            // History commands are connected only when their own configured origin equals this
            // one.
            if (origin.toString() == history.browserOrigin) history.commands.connectVerifiedOrigin(origin.toString())
        }

        override fun onPostMessage(message: String, extras: Bundle?) {
            if (!verified || !ready) return
            // Non-JSON messages are dropped; a missing protocol yields an empty string and goes to
            // calls. Example: {"protocol":"taldero-native-history-v1"} reaches history,
            // {"type":"x"} reaches calls.
            val kind = try {
                JSONObject(message).optString("protocol")
            } catch (_: Exception) {
                return
            }
            if (kind == "taldero-native-history-v1") {
                history.commands.receive(message)
            } else {
                calls.commands.receive(message)
            }
        }
    }

    private val connection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            BrowserTokenStore(app).store(Token.create(name.packageName, app.packageManager))
            client.warmup(0)
            // newSession can return null, which is reported as an error instead of launching.
            session = client.newSession(callback)
            session?.let {
                // The validation result arrives later in onRelationshipValidationResult;
                // launchPending does not wait for it, so verified gates only the message channel.
                it.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, origin, Bundle())
                launchPending()
            } ?: run {
                mutableError.value = "No se pudo abrir el navegador"
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // An unconsumed host hand-off is turned back into pending so the next connection can
            // relaunch it, unless a newer pending entry already exists.
            launchJob?.cancel()
            hostRequest?.let { if (pending == null) pending = it.entry to it.target }
            hostRequest = null
            entryReconciled = false
            verified = false
            navigated = false
            // With session null, launchPending and launchHost stop early until the service
            // reconnects.
            session = null
            detach()
        }

        override fun onBindingDied(name: ComponentName) {
            onServiceDisconnected(name)
            // Unbinding clears bound, which lets a later open bind again, since open binds only
            // while bound is false.
            if (bound) {
                app.unbindService(this)
                bound = false
            }
        }

        override fun onNullBinding(name: ComponentName) {
            // A null binding is handled like a dead binding, plus a visible error.
            onBindingDied(name)
            mutableError.value = "No se pudo abrir el navegador"
        }
    }

    /**
     * Updated by TAB_SHOWN and TAB_HIDDEN; present relies on it for opaque tops and on SDKs below
     * 32.
     */
    private var browserVisible = false
    /**
     * Ids of tasks asked to finish; launchPending waits until none of them appears in appTasks
     * before opening a new task.
     */
    private val retiringTasks = mutableSetOf<Int>()

    /**
     * Called by BrowserHostActivity with the HOST_ENTRY id from its intent; it consumes
     * hostRequest and pending, then launches the trusted intent from the host activity.
     */
    internal fun launchHost(activity: BrowserHostActivity, identity: String?) {
        val request = hostRequest
        val currentSession = session
        // A host whose id differs from the outstanding request is stale and just closes.
        if (request != null && identity != request.id) {
            activity.finish()
            return
        }
        // Without a request or session: if the entry activity is still alive the error is shown
        // there, otherwise AppActivity is restarted in a new task so the host does not close onto
        // nothing.
        if (request == null || currentSession == null) {
            val sourceActivity = pending?.first?.get()
            if (sourceActivity != null && !sourceActivity.isFinishing && !sourceActivity.isDestroyed) {
                mutableError.value = "Se perdió la conexión de entrada. Vuelve a abrir la app para reintentar."
            } else {
                activity.startActivity(Intent(activity, AppActivity::class.java).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            activity.finish()
            return
        }
        // A newer pending entry takes precedence over the one stored in the request; both are
        // cleared so the hand-off is consumed once.
        val next = pending ?: (request.entry to request.target)
        val source = next.first.get()
        pending = null
        hostRequest = null
        if (source == null || source.isFinishing || source.isDestroyed) {
            activity.finish()
            return
        }
        // The request's original entry activity is closed when it differs from the source being
        // replaced.
        request.entry.get()?.takeIf { it != source }?.finish()
        // Recorded before launching so task() can find this task even before a session token shows
        // in its base intent; reset if the launch throws.
        hostTaskId = activity.taskId
        try {
            TrustedWebActivityIntentBuilder(next.second).build(currentSession).launchTrustedWebActivity(activity)
            activity.browserHosted()
            // The source closes only after the launch call returns without an exception.
            source.finish()
        } catch (_: Exception) {
            hostTaskId = null
            mutableError.value = "No se pudo abrir el navegador. Vuelve a abrir la app para reintentar."
            activity.finish()
        }
    }

    // Task that belongs to the current browser session, falling back to the last known host task.
    private fun task(): ActivityManager.AppTask? {
        // Prefers the task whose base intent carries a token associated with the live session and
        // remembers its id; otherwise matches hostTaskId, returning null when neither is listed.
        val manager = app.getSystemService(ActivityManager::class.java)
        val tasks = manager.appTasks
        session?.let { connected ->
            tasks.firstOrNull {
                CustomTabsSessionToken.getSessionTokenFromIntent(it.taskInfo.baseIntent)?.isAssociatedWith(connected) == true
            }?.let {
                hostTaskId = it.taskInfo.id
                return it
            }
        }
        return tasks.firstOrNull { it.taskInfo.id == hostTaskId }
    }

    /**
     * A component with both package and class names empty counts as opaque; null never does.
     */
    private fun ComponentName?.isOpaqueActivity() = this != null && packageName.isEmpty() && className.isEmpty()

    // Whether the task still shows a browser scene from an earlier entry.
    private fun RecentTaskInfo.isBrowserScene(provider: String): Boolean {
        // The root counts as browser when the provider roots the task with an AppActivity base
        // intent or a session-token intent to this origin's scheme, host and port at path
        // "/app-v72/", or when BrowserHostActivity is the base or root; the top must be the
        // provider, this app, or an opaque activity in a host-rooted task.
        val nativeActivity = ComponentName(app, AppActivity::class.java)
        val root = baseActivity
        val top = topActivity
        val baseData = baseIntent.data
        val nativeBase = baseIntent.component == nativeActivity
        val tokenTaskRoot = CustomTabsSessionToken.getSessionTokenFromIntent(baseIntent) != null &&
            baseData != null &&
            baseData.scheme == origin.scheme &&
            baseData.host == origin.host &&
            baseData.port == origin.port &&
            baseData.path == "/app-v72/"
        val providerTaskRoot = baseIntent.component == ComponentName(app, BrowserHostActivity::class.java) ||
            root == ComponentName(app, BrowserHostActivity::class.java)
        val browserRoot = root?.packageName == provider && (nativeBase || tokenTaskRoot) || providerTaskRoot
        // Example: an AppActivity root with 2 activities qualifies; a lone AppActivity does not.
        val nativeRoot = root == nativeActivity && numActivities > 1
        val browserTop = top?.packageName == provider ||
            top?.packageName == app.packageName ||
            (providerTaskRoot && top.isOpaqueActivity() && numActivities > 0)
        return (browserRoot || nativeRoot) && browserTop
    }

    private fun RecentTaskInfo.hasBrowserDocument() = topActivity?.let {
        // Either the top belongs to the bound browser, or an opaque top sits in the recorded host
        // task while a session exists.
        it.packageName == browserPackage || it.isOpaqueActivity() &&
            browserPackage != null &&
            session != null &&
            hostTaskId?.let { identity -> id == identity } == true &&
            numActivities > 0
    } == true

    private fun RecentTaskInfo.hasDocument(): Boolean {
        val top = topActivity ?: return false
        val nativeRoot = ComponentName(app, AppActivity::class.java)
        return hasBrowserDocument() ||
            app.nativeSurfaceInTask(id) ||
            top == nativeRoot && numActivities > if (baseActivity == nativeRoot) 2 else 1
    }

    // Brings an existing native task forward, or retires leftover browser tasks once per connection.
    fun prepareEntry(activity: Activity): Boolean {
        // Returns true when the entry activity was finished or replaced, so the caller must stop;
        // false means the open continues.
        if (entryReconciled) return false
        // No compatible browser returns false without marking the connection as reconciled.
        val provider = browserPackage ?: CustomTabsClient.getPackageName(
            app,
            listOf("com.android.chrome", "org.chromium.chrome")
        ) ?: return false
        browserPackage = provider
        val nativeRoot = ComponentName(app, AppActivity::class.java)
        val manager = app.getSystemService(ActivityManager::class.java)
        val contaminated = manager.appTasks.filter { it.taskInfo.isBrowserScene(provider) }
        // A browser-scene task that already holds a native surface is brought forward instead of
        // retired, and the entry activity closes.
        val controlled = contaminated.firstOrNull { app.nativeSurfaceInTask(it.taskInfo.id) }
        if (controlled != null) {
            controlled.moveToFront()
            activity.finish()
            return true
        }
        // Set before retiring, so later calls in the same connection skip the scan.
        entryReconciled = true
        retiringTasks += contaminated.map { it.taskInfo.id }
        // When the entry activity sits in a task being retired, its intent is relaunched as
        // AppActivity in a separate task (MULTIPLE_TASK forces a new one) before the old task is
        // removed.
        val source = retiringTasks.contains(activity.taskId)
        if (source) {
            activity.startActivity(
                Intent(activity.intent)
                    .setComponent(nativeRoot)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            )
        }
        contaminated.forEach { it.finishAndRemoveTask() }
        if (source) activity.finish()
        return source
    }

    /**
     * Brings the browser task forward only if it still holds a document and the channel is
     * verified and ready; false tells the caller to open afresh, including when moveToFront
     * throws.
     */
    fun resume(): Boolean {
        val currentTask = task() ?: return false
        if (!currentTask.taskInfo.hasDocument() || !verified || !ready) return false
        return try {
            currentTask.moveToFront()
            true
        } catch (_: Exception) {
            false
        }
    }

    fun open(activity: Activity, target: Uri) {
        if (!prepareEntry(activity)) {
            // This activity replaces any earlier pending entry, which is finished.
            pending?.first?.get()?.takeIf { it != activity }?.finish()
            pending = WeakReference(activity) to target
            mutableError.value = null
            // With a session the launch starts now; unbound, the service is bound and
            // onCustomTabsServiceConnected calls launchPending; bound but unconnected, pending
            // just waits.
            if (session != null) {
                launchPending()
            } else if (!bound) {
                val packageName = CustomTabsClient.getPackageName(
                    app,
                    listOf("com.android.chrome", "org.chromium.chrome")
                )
                if (packageName == null) {
                    mutableError.value = "Se necesita un navegador compatible con la app"
                    return
                }
                browserPackage = packageName
                bound = CustomTabsClient.bindCustomTabsService(app, packageName, connection)
                if (!bound) mutableError.value = "No se pudo abrir el navegador"
            }
        }
    }

    fun continueEntry(activity: Activity) {
        // launchPending returns without clearing pending when the source lacks window focus or a
        // hand-off is outstanding, so this re-runs it for the same activity.
        if (pending?.first?.get() === activity) launchPending()
    }

    private fun launchPending() {
        if (session == null || pending == null) return
        // Only one launch job runs at a time; a new call cancels the previous one.
        launchJob?.cancel()
        launchJob = scope.launch {
            val request = pending ?: return@launch
            val source = request.first.get()
            if (source == null) {
                pending = null
                return@launch
            }
            if (source.isFinishing || source.isDestroyed) {
                pending = null
                return@launch
            }
            if (!source.hasWindowFocus() || hostRequest != null) return@launch
            if (prepareEntry(source)) {
                if (pending === request) pending = null
                return@launch
            }
            // A known task with no document is retired so a fresh task is used, and hostTaskId is
            // forgotten.
            val reusable = task()?.takeIf { !it.taskInfo.hasDocument() }
            reusable?.let {
                retiringTasks += it.taskInfo.id
                it.finishAndRemoveTask()
                hostTaskId = null
            }
            // Wait until every retired task has left the task list.
            val cleared = withTimeoutOrNull(3_000) {
                while (retiringTasks.isNotEmpty()) {
                    val visibleIds = app.getSystemService(ActivityManager::class.java)
                        .appTasks
                        .mapNotNull { runCatching { it.taskInfo.id }.getOrNull() }
                        .toSet()
                    retiringTasks.retainAll(visibleIds)
                    if (retiringTasks.isNotEmpty()) delay(25)
                }
                true
            } == true
            if (!cleared) {
                mutableError.value = "No se pudo cerrar la ventana anterior. Vuelve a abrir la app para reintentar."
                return@launch
            }
            // The wait can outlive the session or the request, so the launch is abandoned if
            // either changed or the source is closing.
            val currentSession = session ?: return@launch
            if (pending !== request || source.isFinishing || source.isDestroyed) return@launch
            val currentTask = task()?.takeIf { it.taskInfo.hasDocument() }
            pending = null
            try {
                // A live browser task with a document receives the trusted intent directly;
                // otherwise a BrowserHostActivity with a random id is started in a new task to
                // build it.
                if (currentTask != null) {
                    currentTask.startActivity(
                        app,
                        TrustedWebActivityIntentBuilder(request.second).build(currentSession).intent,
                        null
                    )
                    source.finish()
                } else {
                    val nextRequest = HostRequest(UUID.randomUUID().toString(), request.second, request.first)
                    hostRequest = nextRequest
                    val host = Intent(source, BrowserHostActivity::class.java)
                        .putExtra(HOST_ENTRY, nextRequest.id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    source.startActivity(host)
                }
            } catch (_: Exception) {
                // pending was already cleared, so after a failure the user must reopen the app.
                hostRequest = null
                mutableError.value = "No se pudo abrir el navegador. Vuelve a abrir la app para reintentar."
            }
        }
    }

    /**
     * verified and navigated are kept, so requestChannel can ask again once the next navigation
     * finishes.
     */
    private fun detach() {
        ready = false
        requested = false
        historyActivationPending = false
        calls.detachBrowser(browserOwner)
        browserOwner = null
        history.detachBrowser(historyBrowserOwner)
        historyBrowserOwner = null
    }

    private fun requestChannel() {
        if (verified && navigated && !requested) {
            // requested becomes true only if the browser accepted the request; a refusal leaves
            // later calls free to try again.
            requested = session?.requestPostMessageChannel(origin, origin, Bundle()) == true
        }
    }

    // Starts a native screen on top of the browser task, only while the browser is in front.
    private fun present(intent: Intent): Boolean {
        // If the top is not CallActivity, the task must hold a browser document, and an opaque top
        // counts only while the tab is shown.
        if (!verified || !ready) return false
        val currentTask = task() ?: return false
        val info = currentTask.taskInfo
        val current = info.topActivity ?: return false
        if (current != ComponentName(app, CallActivity::class.java)) {
            if (!info.hasBrowserDocument()) return false
            if (current.packageName.isEmpty() && !browserVisible) return false
        }
        // SDK 32 and later read the task's visibility; earlier releases rely on TAB_SHOWN and
        // TAB_HIDDEN.
        val frontmost = if (Build.VERSION.SDK_INT >= 32) info.isVisible else browserVisible
        if (!frontmost) return false
        return try {
            currentTask.startActivity(app, intent, null)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun activateHistoryWhenIdle() {
        // Without a grant any pending activation is dropped; otherwise the flag clears only when
        // present succeeds, so a refused attempt is retried later.
        if (history.currentGrant() == null) {
            historyActivationPending = false
            return
        }
        if (historyActivationPending && ready && calls.ticket() == null && !history.running) {
            if (present(Intent(app, HistoryActivationActivity::class.java))) {
                historyActivationPending = false
            }
        }
    }

    /**
     * Weak entry reference so a queued hand-off does not keep the entry activity alive.
     */
    private data class HostRequest(val id: String, val target: Uri, val entry: WeakReference<Activity>)

    companion object {
        /**
         * Intent extra carrying HostRequest.id to BrowserHostActivity.
         */
        internal const val HOST_ENTRY = "browser-entry"

        internal fun retireLegacyTasks(context: Context) {
            val app = context.applicationContext as TaldeRoApplication
            val nativeRoot = ComponentName(app, AppActivity::class.java)
            // setOfNotNull drops a null result when no Custom Tabs browser is resolved.
            val systemBrowsers = setOfNotNull(
                "com.android.chrome",
                "org.chromium.chrome",
                CustomTabsClient.getPackageName(
                    app,
                    listOf("com.android.chrome", "org.chromium.chrome")
                )
            )
            // Removes tasks rooted in AppActivity that hold no native surface and whose base or
            // top activity belongs to a known browser package.
            val contaminated = app.getSystemService(ActivityManager::class.java)
                .appTasks
                .filter { task ->
                    val info = task.taskInfo
                    val base = info.baseActivity
                    val top = info.topActivity
                    info.baseIntent.component == nativeRoot &&
                        !app.nativeSurfaceInTask(info.id) &&
                        (base?.packageName in systemBrowsers || top?.packageName in systemBrowsers)
                }
            contaminated.forEach { it.finishAndRemoveTask() }
        }
    }
}
