/*
 * Drives the splash screen under Robolectric and checks where it goes once the microphone request
 * is answered. answerMic plays the system's permission screen: it takes the request the splash
 * started for a result, checks that only RECORD_AUDIO is asked, and sends back a result. The tests
 * then use TestScreens to check which app screen was started or to tap the shown dialog.
 */
package com.elmemex.app

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.elmemex.app.TestScreens.clickText
import com.elmemex.app.TestScreens.dialog
import com.elmemex.app.TestScreens.idle
import com.elmemex.app.TestScreens.opened
import com.elmemex.app.ui.SplashActivity_APP
import com.elmemex.base_library.ui.AgreementActivity
import com.elmemex.base_library.utils.SPUtil
import com.ixravo.module_decibel.ui.activity.HomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val EXTRA = "android.content.pm.extra"

    /**
     * Answers the system's microphone dialog through the system's own path.
     */
    private fun answerMic(splash: SplashActivity_APP, result: Int) {
        val asked = shadowOf(splash).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra("$EXTRA.REQUEST_PERMISSIONS_NAMES")
        assertArrayEquals(arrayOf(RECORD_AUDIO), names)
        // The grant is recorded before the result arrives, so the app's permission state matches
        // the result it is told.
        if (result == PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("$EXTRA.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("$EXTRA.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    @Test
    fun firstRunOpensAgreementAndLaterRunsOpenHome() {
        val splash = Robolectric.buildActivity(SplashActivity_APP::class.java).setup().get()
        answerMic(splash, PERMISSION_GRANTED)
        assertTrue(splash.isFinishing)
        // opened() throws unless the last app screen started is AgreementActivity.
        opened(AgreementActivity::class.java)

        // With this flag stored, the next splash goes to HomeActivity instead of the agreement
        // screen.
        SPUtil.getInstance().putBoolean("agreement", true)
        val second = Robolectric.buildActivity(SplashActivity_APP::class.java).setup().get()
        // The second run gets no permission result to react to, so the main looper is run for one
        // second before checking.
        idle()
        assertTrue(second.isFinishing)
        opened(HomeActivity::class.java)
    }

    @Test
    fun deniedMicAsksAgainOrLeaves() {
        val splash = Robolectric.buildActivity(SplashActivity_APP::class.java).setup().get()
        answerMic(splash, PERMISSION_DENIED)
        // Tapping 确定 after a denial makes the splash request the microphone again.
        dialog()!!.clickText("确定")
        answerMic(splash, PERMISSION_DENIED)
        // A second denial leaves the splash open with the dialog shown again; only 取消 finishes it.
        assertFalse(splash.isFinishing)
        dialog()!!.clickText("取消")
        assertTrue(splash.isFinishing)
    }
}
