/*
 * Drives the surrounding-noise screen from the home screen, with shadowed cameras and microphone.
 * Each test opens the screen through openFromHome, which registers the fake cameras, grants the
 * camera and microphone permissions, taps the home tile and gives the preview its surface. The
 * first test covers the preview, the reading, the camera switch, the shot, the remake and closing.
 * The second covers the save dialog with storage denied, then granted, then the share option. The
 * third taps the home tile with nothing registered and nothing granted.
 */
package com.ixravo.module_decibel

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.TextureView
import android.view.View
import android.widget.ViewSwitcher
import com.elmemex.app.Amplitudes
import com.elmemex.app.Cameras
import com.elmemex.app.TestScreens.answerPermissions
import com.elmemex.app.TestScreens.click
import com.elmemex.app.TestScreens.clickText
import com.elmemex.app.TestScreens.dialog
import com.elmemex.app.TestScreens.idle
import com.elmemex.app.TestScreens.nothingOpened
import com.elmemex.app.TestScreens.opened
import com.elmemex.app.TestScreens.settle
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.AroundNoiseActivity
import com.ixravo.module_decibel.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Amplitudes::class, Cameras::class])
class AroundNoiseTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Where a saved photo must land; listFiles returns null while the directory does not exist,
     * which the denied case accepts through isNullOrEmpty.
     */
    private val album = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")

    private fun openFromHome(): AroundNoiseActivity {
        Cameras.register()
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        Robolectric.buildActivity(HomeActivity::class.java).setup().get().click(R.id.peripheralNoise)
        settle()
        return opened(AroundNoiseActivity::class.java).also {
            // Gives the preview's TextureView its surface; Cameras.requests is read for the opened
            // camera only after this call.
            Cameras.surfaceReady(it.findViewById(R.id.aroundTextureView))
        }
    }

    /**
     * The displayed child of the two switchers, in order: 0 while previewing and 1 after a shot,
     * as the assertions below expect.
     */
    private fun AroundNoiseActivity.shownSide() =
        listOf(R.id.takePictureSwitcher, R.id.rightSwitcher).map { findViewById<ViewSwitcher>(it).displayedChild }

    @Test
    fun previewMeasureSwitchShootRemakeClose() {
        val around = openFromHome()
        // Camera "0" is the back camera, and it is the one opened first.
        assertEquals("0", Cameras.requests.last().first)
        // With 20·log10, amplitudes 1000 and 10000 map to 60 and 80 dB; the current reading shows
        // the last one, 80.0.
        Amplitudes.hear(100, 100, 1000, 10000)
        assertEquals("80.0", around.window.decorView.text(R.id.currentDecibel))

        // Switching cameras needs the surface again before the new request, for camera "1", shows
        // up.
        around.click(R.id.changeCameraId)
        Cameras.surfaceReady(around.findViewById(R.id.aroundTextureView))
        assertEquals("1", Cameras.requests.last().first)

        // Every file in filesDir is reported to the media player as 2000 ms long before the shot
        // stores a record.
        recordingsLast(2000)
        around.click(R.id.takePicture)
        idle(2)
        // The shot stores exactly one record and flips both switchers to their second child.
        assertEquals(1, DecibelDBManager.instance.itemCount)
        assertEquals(listOf(1, 1), around.shownSide())

        // Remake must issue at least one new camera request, counted from here.
        val before = Cameras.requests.size
        around.click(R.id.remake)
        idle()
        assertTrue(Cameras.requests.size > before)
        assertEquals(listOf(0, 0), around.shownSide())
        around.click(R.id.close)
        assertTrue(around.isFinishing)
    }

    @Test
    fun savesToAlbumOnlyWithStorageAndShares() {
        val around = openFromHome()
        around.click(R.id.saveImage)
        dialog()!!.clickText("保存到相册")
        // Denying storage must show the permission toast and write nothing to the album.
        answerPermissions(false)
        assertEquals("为了将图片保存到相册，您需要开启存储权限", ShadowToast.getTextOfLatestToast())
        assertTrue(album.listFiles().isNullOrEmpty())

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        around.click(R.id.saveImage)
        dialog()!!.clickText("保存到相册")
        settle()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // Once storage is granted, exactly one non-empty .jpg lands in the album.
        assertTrue(album.listFiles()!!.single().let { it.name.endsWith(".jpg") && it.length() > 0 })

        around.click(R.id.saveImage)
        dialog()!!.clickText("分享")
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared image's URI must come from a provider whose authority is the package name
        // plus .decibel.share.
        assertEquals("${app.packageName}.decibel.share", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun withoutCameraHomeToastsAndOpensNothing() {
        // Nothing is registered or granted in this test, so the tap asks for permission, which is
        // then denied.
        Robolectric.buildActivity(HomeActivity::class.java).setup().get().findViewById<View>(R.id.peripheralNoise).performClick()
        answerPermissions(false)
        assertEquals("使用该功能需要开启相机权限", ShadowToast.getTextOfLatestToast())
        assertTrue(nothingOpened())
    }
}
