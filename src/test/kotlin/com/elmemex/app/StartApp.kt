package com.elmemex.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The README's start command: launches the manifest's launcher activity as the phone would, answers
 * the microphone dialog as the user would (-Dmic=deny to refuse it), follows the screens the app
 * opens by itself and prints the one it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(
            Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked != null) {
            val granted = System.getProperty("mic") != "deny"
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { result })
        }
        while (true) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            val next = started.firstOrNull { it.component?.packageName == app.packageName } ?: break
            activity = Robolectric.buildActivity(
                Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("Screen: ${activity.javaClass.name} \"${activity.title}\"")
        println("Texts: ${texts(activity.window.decorView)}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog: ${texts(it.window!!.decorView)}")
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
