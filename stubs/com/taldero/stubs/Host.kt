/*
 * The host's part of running the app under Robolectric, shared by the start and the tests: it
 * brings up the stand-ins (server, browser, key store, Telecom through robolectric.properties),
 * gives the device a front camera,
 * starts the app from its launcher intent as Android would, hands the app's Trusted Web Activity
 * intent to the browser and shows the browser's task in the task list, starts the services the
 * app asks for, and plays the page side of the web app over the message channel.
 */
package com.taldero.stubs

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import org.robolectric.RuntimeEnvironment
import com.taldero.app.AppActivity
import com.taldero.app.BrowserHostActivity
import java.io.Closeable
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowCameraCharacteristics

class Host(withBrowser: Boolean = true) : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = StubServer()
    val browser: StubBrowser = Robolectric.buildService(StubBrowser::class.java).create().get()
    val services = mutableListOf<ServiceController<out Service>>()
    private val frames = mutableMapOf<String, String>()
    private var commandSequence = 0L
    private var twa: Intent? = null

    init {
        StubKeyStore.install()
        TelecomStandIn.calls.clear()
        browser.sites += "https://www.callhost.example"
        if (withBrowser) {
            val component = ComponentName(BROWSER, StubBrowser::class.java.name)
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = BROWSER
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0b5e"))) }
            })
            shadowOf(app.packageManager).addServiceIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
            shadowOf(app).setComponentNameAndServiceForBindService(component, browser.onBind(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)))
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        })
        browser.pageListener = { message -> answerHello(JSONObject(message)) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Android starting an activity the app asked for, with focus as a visible window has it.
    fun <T : Activity> start(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { it.windowFocusChanged(true); idle() }

    // The launcher, then what the app asks Android and the browser to do until the page shows.
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, AppActivity::class.java)): ActivityController<AppActivity> {
        val entry = start(AppActivity::class.java, intent)
        repeat(5) { idle() }
        val host = shadowOf(entry.get()).nextStartedActivity ?: return entry
        val hosting = start(BrowserHostActivity::class.java, host)
        val twa = checkNotNull(shadowOf(hosting.get()).nextStartedActivity) { "No Trusted Web Activity started" }
        showBrowserTask(twa, hosting.get().taskId)
        this.twa = twa
        browser.open(twa)
        repeat(5) { idle() }
        return entry
    }

    // The page reloads in the browser.
    fun reload() {
        browser.open(checkNotNull(twa))
        repeat(5) { idle() }
    }

    // The browser's task as the task list shows it, in front.
    private fun showBrowserTask(twa: Intent, id: Int) {
        val task = ShadowAppTask.newInstance()
        shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply {
            this.id = id
            taskId = id
            baseIntent = twa
            baseActivity = ComponentName(BROWSER, "org.chromium.chrome.browser.customtabs.CustomTabActivity")
            topActivity = baseActivity
            numActivities = 1
            isVisible = true
        })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
    }

    // The text views and buttons a screen shows, in order.
    fun texts(activity: Activity): List<TextView> =
        generateSequence(listOf(activity.window.decorView)) { views -> views.flatMap { (it as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<TextView>().toList()

    // The next activity the app started, started as Android would.
    fun <T : Activity> started(type: Class<T>): ActivityController<T> {
        val intent = checkNotNull(shadowOf(app).nextStartedActivity) { "Nothing started" }
        check(intent.component?.className == type.name) { "Started ${intent.component}" }
        return start(type, intent)
    }

    // The next service the app started, started as Android would.
    fun <T : Service> service(type: Class<T>): ServiceController<T> {
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == type.name }
        return Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1).also { services += it; idle() }
    }

    // The page answers each hello with a hello-ack for a fresh frame.
    private fun answerHello(message: JSONObject) {
        if (message.optString("kind") != "hello") return
        val protocol = message.getString("protocol")
        val frame = UUID.randomUUID().toString()
        frames[protocol] = message.getString("channelEpoch") + " " + frame
        browser.toApp(JSONObject().put("protocol", protocol).put("kind", "hello-ack").put("channelEpoch", message.getString("channelEpoch")).put("frameEpoch", frame).toString())
    }

    // A page command; the answer is the result message with the same requestId.
    fun command(protocol: String, command: String, payload: JSONObject): JSONObject? {
        val (channel, frame) = checkNotNull(frames[protocol]) { "No channel for $protocol" }.split(" ")
        val requestId = UUID.randomUUID().toString()
        val sent = browser.page.size
        browser.toApp(JSONObject().put("protocol", protocol).put("kind", "command").put("channelEpoch", channel).put("frameEpoch", frame)
            .put("commandSequence", ++commandSequence).put("requestId", requestId).put("command", command).put("payload", payload).toString())
        return waitFor { browser.page.drop(sent).map(::JSONObject).firstOrNull { it.optString("kind") == "result" && it.optString("requestId") == requestId } }
    }

    fun messages(kind: String) = browser.page.map(::JSONObject).filter { it.optString("kind") == kind }

    // Lets the main looper and the app's background threads run until value gives an answer.
    // The main looper's clock follows the real one meanwhile, so the app's timers run as on a
    // device.
    fun <T> waitFor(seconds: Int = 10, value: () -> T?): T? {
        val until = System.currentTimeMillis() + seconds * 1000L
        var last = System.currentTimeMillis()
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            value()?.let { return it }
            if (now > until) return null
            Thread.sleep(20)
        }
    }

    override fun close() {
        services.forEach { runCatching { it.destroy() } }
        idle()
        server.close()
        StubKeyStore.uninstall()
        shadowOf(app.getSystemService(CameraManager::class.java)).removeCamera("1")
    }

    companion object {
        const val BROWSER = "com.android.chrome"
        const val CALLS = "taldero-native-calls-v2"
        const val HISTORY = "taldero-native-history-v1"
    }
}
