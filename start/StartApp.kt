package com.elmemex.app

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import dalvik.system.CloseGuard
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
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
 * each toast the app shows is printed with the next screen. -Dsound=200,3162 gives the amplitudes
 * the microphone hears, one a reading, then the last one on. Each screen waits 2 s of the phone's
 * clock, in real time for the app's timers; for the player, a recording lasts from the tap that
 * started it to the one that stopped it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Amplitudes::class])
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

    /**
     * Each recording, as the player opens it, with the phone's clock when it showed up, and what the
     * player knows of it from the first time it opens it, when the recording stops.
     */
    private val recordings = mutableMapOf<DataSource, Long>()
    private val lengths = mutableMapOf<DataSource, ShadowMediaPlayer.MediaInfo>()

    @Test
    fun start() {
        val taps = System.getProperty("taps", "").split(',').filter { it.isNotBlank() }.toMutableList()
        Cameras.register()
        // As on the phone, whose ActivityThread.main turns off CloseGuard's stack traces.
        CloseGuard.setEnabled(false)
        val sound = System.getProperty("sound", "").split(',').filter { it.isNotBlank() }.map { it.trim().toInt() }
        Amplitudes.levels.addAll(sound)
        Amplitudes.steady = sound.lastOrNull() ?: 0
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            recordings[source]?.let { start ->
                lengths.getOrPut(source) { ShadowMediaPlayer.MediaInfo((SystemClock.uptimeMillis() - start).toInt(), 0) }
            }
        }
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
                if (text == "BACK") activity.onBackPressed() else tap(dialog(activity)?.window?.decorView, text, null)
                    ?: tap(activity.window.decorView, text, activity as? FragmentActivity) ?: break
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
            app.filesDir.listFiles()!!.forEach { recordings.putIfAbsent(DataSource.toDataSource(it.absolutePath), SystemClock.uptimeMillis()) }
            // The app's own timers run in real time: the phone's clock moves 2 s a screen with it.
            val until = SystemClock.uptimeMillis() + 2000
            while (SystemClock.uptimeMillis() < until) Thread.sleep(200).also { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) }
            // Lets other threads' work (AndPermission's requests) reach the main thread.
            repeat(5) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
            // The app reads the microphone on its own timer, every 100 ms: waits while it reads the
            // heard levels, then lets its last readings show.
            val heard = Amplitudes.levels.size
            var left = heard
            while (left > 0 && Thread.sleep(300).let { Amplitudes.levels.size < left }) left = Amplitudes.levels.size
            if (left < heard) Thread.sleep(300).also { ShadowLooper.idleMainLooper() }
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
    private fun tap(view: View?, text: String, activity: FragmentActivity?): View? =
        find(view, text, activity)?.let { found -> generateSequence(found) { it.parent as? View }.firstOrNull { it.isClickable } }
            ?.also { it.performClick() }

    private fun find(view: View?, text: String, activity: FragmentActivity?): View? = when {
        view == null || !view.isShown -> null
        (view as? TextView)?.text?.toString() == text || view.contentDescription?.toString() == text -> view
        view is ViewPager && activity != null -> find(shownPage(view, activity), text, activity)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text, activity) }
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
        view is ViewPager && activity != null -> shownPage(view, activity)?.let { texts(it, activity) }.orEmpty()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), activity) }
        else -> emptyList()
    }

    private fun shownPage(pager: ViewPager, activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:${pager.currentItem}")?.view
}
