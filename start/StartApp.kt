package com.elmemex.app

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.view.TextureView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/**
 * The README's start command (not a test): launches the manifest's launcher activity as the phone
 * would, answers the permission dialogs as the user would (-Dmic=deny refuses them), follows the
 * screens the app opens by itself and prints each one it reaches (of a pager, its shown page); a
 * screen that finishes shows the one under it again. -Dtaps=同意,工具,BACK taps those texts (or
 * content descriptions) in turn as the user would, on the nearest clickable view that holds them
 * (BACK presses Back); -Dstarts=2 closes every screen and starts the app again, its data kept.
 * The phone has a back camera "0" and a front camera "1"; a shown preview gets its surface, and
 * each toast the app shows is printed with the next screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The open screens, the shown one last.
     */
    private val screens = ArrayDeque<ActivityController<Activity>>()

    /**
     * How many of the app's toasts are printed already.
     */
    private var toasts = 0

    @Test
    fun start() {
        val taps = System.getProperty("taps", "").split(',').filter { it.isNotBlank() }.toMutableList()
        Cameras.register()
        repeat(System.getProperty("starts", "1").toInt()) { start ->
            println("== Start ${start + 1}")
            while (screens.isNotEmpty()) close()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            launch(launcher.component!!.className, launcher)
            while (true) {
                val activity = follow()
                show(activity)
                val text = taps.removeFirstOrNull() ?: break
                println("Tap: $text")
                if (text == "BACK") activity.onBackPressed() else tap(dialog(activity)?.window?.decorView, text)
                    ?: tap(activity.window.decorView, text) ?: break
            }
        }
    }

    /**
     * Opens a screen over the shown one, which stops, or closes if it is finishing.
     */
    private fun launch(name: String, intent: Intent) {
        screens.lastOrNull()?.let { if (it.get().isFinishing) close() else it.pause().stop() }
        screens.add(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup())
    }

    private fun close() = screens.removeLast().pause().stop().destroy()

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

    private fun follow(): Activity {
        while (true) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // Lets other threads' work (AndPermission's requests) reach the main thread.
            repeat(5) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
            val activity = screens.last().get()
            if (answerPermissions(activity)) continue
            // The phone makes a shown preview's surface once the view is drawn.
            val previews = previews(activity.window.decorView).filter { !it.isAvailable && it.surfaceTextureListener != null }
            if (previews.isNotEmpty()) {
                previews.forEach(Cameras::surfaceReady)
                continue
            }
            val next = generateSequence { shadowOf(app).nextStartedActivity }.toList()
                .firstOrNull { it.component?.packageName == app.packageName }
            when {
                next != null -> launch(next.component!!.className, next)
                activity.isFinishing && screens.size > 1 -> close().also { screens.last().restart().resume() }
                else -> return activity
            }
        }
    }

    private fun show(activity: Activity) {
        println("Screen: ${activity.javaClass.name} \"${activity.title}\"${if (activity.isFinishing) " (finished)" else ""}")
        println("Texts: ${texts(activity.window.decorView, activity as? FragmentActivity)}")
        dialog(activity)?.let {
            println("Dialog: ${texts(it.window!!.decorView, null)}")
        }
        shadowOf(app).shownToasts.drop(toasts).forEach { println("Toast: ${ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}") }
        toasts = shadowOf(app).shownToasts.size
    }

    /**
     * The dialog shown over this screen, if any.
     */
    private fun dialog(activity: Activity) = ShadowDialog.getLatestDialog()?.takeIf {
        it.isShowing && generateSequence(it.context) { (it as? ContextWrapper)?.baseContext }.contains(activity)
    }

    /**
     * Taps the nearest clickable view that holds the shown text or content description, if there is one.
     */
    private fun tap(view: View?, text: String): View? =
        find(view, text)?.let { found -> generateSequence(found) { it.parent as? View }.firstOrNull { it.isClickable } }
            ?.also { it.performClick() }

    private fun find(view: View?, text: String): View? = when {
        view == null || !view.isShown -> null
        (view as? TextView)?.text?.toString() == text || view.contentDescription?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun previews(view: View): List<TextureView> = when {
        !view.isShown -> emptyList()
        view is TextureView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { previews(view.getChildAt(it)) }
        else -> emptyList()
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
