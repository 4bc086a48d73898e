/*
 * Checks the tools tab of the home screen. Each tile must open its screen once permissions are
 * granted, and a denied permission must only show a toast. The flashlight tile toggles the torch
 * of camera "0" and must turn it off when home is destroyed. The init block opens the tab for each
 * test instance and keeps its view in page.
 */
package com.sr.cejuyiczclds

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.hardware.camera2.CameraManager
import android.view.View
import com.elmemex.app.TestScreens.answerPermissions
import com.elmemex.app.TestScreens.click
import com.elmemex.app.TestScreens.idle
import com.elmemex.app.TestScreens.nothingOpened
import com.elmemex.app.TestScreens.settle
import com.elmemex.app.TestScreens.startedScreen
import com.ixravo.module_decibel.page
import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.ixravo.module_decibel.ui.activity.SettingActivity
import com.ixravo.module_decibel.ui.fragment.ToolsFragment
import com.sr.cejuyiczclds.activity.CompassActivity
import com.sr.cejuyiczclds.activity.CycleRulerActivity
import com.sr.cejuyiczclds.activity.DistanceActivity
import com.sr.cejuyiczclds.activity.HandleActivity
import com.sr.cejuyiczclds.activity.HorizontalActivity
import com.sr.cejuyiczclds.activity.MagnifierActivity
import com.sr.cejuyiczclds.activity.MirrorActivity
import com.sr.cejuyiczclds.activity.RulerActivity2
import com.sr.cejuyiczclds.activity.SoundActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built per test instance, because JUnit makes a new instance for each test.
     */
    private val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
    private val page: View

    init {
        // The tab's fragment view only exists after switching to the tab and running the looper.
        home.get().click(R.id.tools)
        idle()
        page = home.get().page(ToolsFragment::class.java)
    }

    @Test
    fun eachTileOpensItsScreen() {
        // Granting everything up front leaves no permission dialog, so each tap leads straight to
        // a started screen.
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Each tile maps to the activity it must start; the tiles are tapped and checked in turn.
        mapOf(
            R.id.setting to SettingActivity::class.java, R.id.ruler to RulerActivity2::class.java,
            R.id.compass to CompassActivity::class.java, R.id.decibelMeter to SoundActivity::class.java,
            R.id.measuring to DistanceActivity::class.java, R.id.protractor to CycleRulerActivity::class.java,
            R.id.gradienter to HorizontalActivity::class.java, R.id.illustration to HandleActivity::class.java,
            R.id.mirror to MirrorActivity::class.java, R.id.magnifier to MagnifierActivity::class.java
        ).forEach { (tile, screen) ->
            page.findViewById<View>(tile).performClick()
            settle()
            assertEquals(screen.name, startedScreen())
        }
    }

    @Test
    fun deniedPermissionToastsAndOpensNothing() {
        page.findViewById<View>(R.id.magnifier).performClick()
        // Denies the requested permissions; afterwards no screen may be started.
        answerPermissions(false)
        assertEquals("缺少权限，无法正常使用", ShadowToast.getTextOfLatestToast())
        assertTrue(nothingOpened())
    }

    @Test
    fun flashlightTogglesAndGoesOffWhenLeaving() {
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A bare camera "0" is enough for the torch state to be read.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val torch = page.findViewById<View>(R.id.flashlight)
        // Three taps must give on, off, on.
        val states = (1..3).map {
            torch.performClick()
            shadowOf(cameras).getTorchMode("0")
        }
        assertEquals(listOf(true, false, true), states)
        // Destroying home must switch off the torch that the third tap left on.
        home.pause().stop().destroy()
        assertEquals(false, shadowOf(cameras).getTorchMode("0"))
    }
}
