package com.elmemex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The README's start command (not a test): launches the manifest's launcher activity as the phone
 * would, answers the microphone dialog as the user would (-Dmic=deny refuses it), follows the
 * screens the app opens by itself and prints each one it reaches (of a pager, its shown page).
 * -Dtaps=同意,工具,BACK taps those texts in turn as the user would (BACK presses Back);
 * -Dstarts=2 starts the app again afterwards, its data kept.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val taps = System.getProperty("taps", "").split(',').filter { it.isNotBlank() }.toMutableList()
        repeat(System.getProperty("starts", "1").toInt()) { start ->
            println("== Start ${start + 1}")
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity = launch(launcher.component!!.className, launcher)
            while (true) {
                activity = follow(activity)
                show(activity)
                val text = taps.removeFirstOrNull() ?: break
                println("Tap: $text")
                if (text == "BACK") activity.onBackPressed() else tap(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, text)
                    ?: tap(activity.window.decorView, text) ?: break
            }
        }
    }

    private fun launch(name: String, intent: Intent) =
        Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()

    /**
     * Answers the system's permission dialog, if the app opened one, through the system's own path.
     */
    private fun answerPermissions(activity: Activity): Boolean {
        val asked = shadowOf(activity).nextStartedActivityForResult?.intent ?: return false
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") ?: return false
        val granted = System.getProperty("mic") != "deny"
        println("Asked: ${names.joinToString()} -> ${if (granted) "granted" else "denied"}")
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        return true
    }

    private fun follow(from: Activity): Activity {
        var activity = from
        while (true) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            if (answerPermissions(activity)) continue
            val next = generateSequence { shadowOf(app).nextStartedActivity }.toList()
                .firstOrNull { it.component?.packageName == app.packageName } ?: return activity
            activity = launch(next.component!!.className, next)
        }
    }

    private fun show(activity: Activity) {
        println("Screen: ${activity.javaClass.name} \"${activity.title}\"${if (activity.isFinishing) " (finished)" else ""}")
        println("Texts: ${texts(activity.window.decorView, activity as? FragmentActivity)}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog: ${texts(it.window!!.decorView, null)}")
        }
    }

    /**
     * Taps the shown view with that text, if there is one.
     */
    private fun tap(view: View?, text: String): View? = when {
        view == null || !view.isShown -> null
        view is TextView && view.text.toString() == text -> view.also { it.performClick() }
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { tap(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View, activity: FragmentActivity?): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewPager && activity != null -> activity.supportFragmentManager
            .findFragmentByTag("android:switcher:${view.id}:${view.currentItem}")?.view?.let { texts(it, activity) }.orEmpty()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), activity) }
        else -> emptyList()
    }
}
