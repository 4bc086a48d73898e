/*
 * Opens the playback screen with a record in its intent. It checks the shown length, level and
 * remark, play and pause, the progress after 10 s, and the toast on a player error. Without a
 * record, tapping play only shows a failure toast.
 */
package com.ixravo.module_decibel

import android.content.Intent
import android.widget.SeekBar
import com.elmemex.app.ConfigServer.await
import com.elmemex.app.TestScreens.click
import com.elmemex.app.TestScreens.idle
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.ui.activity.PlayRecordingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsPlaysAndPausesARecord() {
        val file = File(app.filesDir, "rec").apply { writeText("x") }
        // The 65 500 ms length is shown as 01:06, so 65.5 s is rounded up.
        recordingsLast(65_500)
        val info = DecibelInfo(40f, 60f, 50f, file.path, "正常交谈的声音", "客厅", 1L, 65_500)
        val play = Robolectric.buildActivity(PlayRecordingActivity::class.java,
            Intent(app, PlayRecordingActivity::class.java).putExtra("decibel_info", info)).setup().get()
        idle()
        val view = play.window.decorView
        assertEquals(listOf("01:06", "50", "客厅"), listOf(R.id.playEnd, R.id.decibelValue, R.id.remarks).map { view.text(it) })

        play.click(R.id.playButton)
        assertTrue(play.mediaPlayer.isPlaying && play.findViewById<android.view.View>(R.id.playButton).isSelected)
        // await polls until the played time reads 00:10.
        idle(10)
        await { view.text(R.id.played) == "00:10" }
        // 10 000 of 65 500 ms is 15.3 %, which matches progress 15 on a bar of 100.
        assertEquals(15, play.findViewById<SeekBar>(R.id.seekBar).progress)
        play.click(R.id.playButton)
        assertFalse(play.mediaPlayer.isPlaying)

        // A player error raised after pausing must still show the load-failure toast.
        shadowOf(play.mediaPlayer).invokeErrorListener(1, 0)
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutARecordPlayingFails() {
        val play = Robolectric.buildActivity(PlayRecordingActivity::class.java).setup().get()
        play.click(R.id.playButton)
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast())
    }
}
