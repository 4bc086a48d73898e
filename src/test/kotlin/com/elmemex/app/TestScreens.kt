package com.elmemex.app

import android.app.Activity
import android.app.Dialog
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
