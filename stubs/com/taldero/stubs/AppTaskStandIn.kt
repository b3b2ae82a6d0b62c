/*
 * Stand-in for the system's task handling under Robolectric: ActivityManager.AppTask.startActivity
 * starts the activity into that task, as Android does, where Robolectric's shadow treats it as a
 * start from a non-Activity context. Registered through robolectric.properties.
 */
package com.taldero.stubs

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppTask

@Implements(ActivityManager.AppTask::class)
class AppTaskStandIn : ShadowAppTask() {
    @Implementation
    override fun startActivity(context: Context, intent: Intent, options: Bundle?) =
        super.startActivity(context, Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
}
