package com.elmemex.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import com.yanzhenjie.permission.bridge.BridgeActivity
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Test helpers that play the phone's part: open the screen the app started, run the main thread.
 */
object TestScreens {
    fun idle(seconds: Long = 1) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /**
     * The app's own screen started last (system intents are skipped), created and resumed.
     */
    fun <T : Activity> opened(cls: Class<T>): T {
        val app = RuntimeEnvironment.getApplication()
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.packageName == app.packageName }
        check(intent?.component?.className == cls.name) { "opened $intent, not ${cls.name}" }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun nothingOpened() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .none { it.component?.packageName == RuntimeEnvironment.getApplication().packageName }

    /**
     * Lets background work (AsyncTask, recorder threads) finish and its results reach the screen.
     */
    fun settle() = repeat(10) {
        Thread.sleep(30)
        idle()
    }

    /**
     * The class of the app's screen started last, or null.
     */
    fun startedScreen(): String? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .firstOrNull { it.component?.packageName == RuntimeEnvironment.getApplication().packageName }?.component?.className

    /**
     * Answers the permission dialog that AndPermission opened, as the user would.
     */
    fun answerPermissions(granted: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = null
        for (i in 0 until 100) {
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == BridgeActivity::class.java.name }
            if (intent != null) break
            Thread.sleep(20)
        }
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, intent).setup().get()
        val asked = shadowOf(bridge).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        settle()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Dialog.clickText(text: String) {
        findText(window!!.decorView, text)!!.performClick()
        idle()
    }

    fun findText(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
