/*
 * Holds the objects that Activities and the service share. The call process is created in onCreate
 * with a main-thread coroutine scope, while the history, browser and update objects are built on
 * first access. Lifecycle callbacks record which of the app's own native screens (update, history
 * activation and call) are alive and in which task, so nativeSurfaceInTask can tell whether such a
 * screen is still live in a given task.
 */
package com.taldero.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Propietario de los procesos compartidos por las Activities. */
class TaldeRoApplication : Application() {

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var calls: CallProcess
        private set

    val history: HistoryProcess by lazy { HistoryProcess(this) }
    val browser: NativeBrowserSession by lazy { NativeBrowserSession(this) }
    val updates: NativeUpdateRepository by lazy { NativeUpdateRepository(this) }

    /**
     * Weak keys let a destroyed Activity be collected even if its removal is missed. Each value is
     * the task id captured when the Activity was created.
     */
    private val nativeSurfaces = WeakHashMap<Activity, Int>()

    internal fun nativeSurfaceInTask(taskId: Int): Boolean {
        for ((activity, activeTaskId) in nativeSurfaces) {
            // Skips entries that are finishing or destroyed but have not yet been removed.
            if (activeTaskId == taskId && !activity.isFinishing && !activity.isDestroyed) return true
        }
        return false
    }

    override fun onCreate() {
        super.onCreate()
        // SupervisorJob keeps one failed child coroutine from cancelling the others, and
        // Main.immediate runs work at once when the caller is already on the main thread.
        calls = CallProcess(this, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is UpdateActivity || activity is HistoryActivationActivity || activity is CallActivity) {
                    nativeSurfaces[activity] = activity.taskId
                }
            }
            override fun onActivityDestroyed(activity: Activity) {
                nativeSurfaces.remove(activity)
            }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }
}
