/*
 * Holds helpers shared by the other test files: page, text, historyRemarks and recordingsLast. It
 * also checks the decibel test page: starting and stopping a test, the live readings, storing
 * finished tests in history, and asking for the microphone when it is not granted.
 */
package com.ixravo.module_decibel

import android.Manifest.permission.RECORD_AUDIO
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.app.Amplitudes
import com.elmemex.app.TestScreens.clickText
import com.elmemex.app.TestScreens.dialog
import com.elmemex.app.TestScreens.idle
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.ixravo.module_decibel.ui.fragment.DecibelFragment
import com.ixravo.module_decibel.ui.fragment.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Returns the root view of the first fragment of the given type; it throws if no such fragment
 * exists or the fragment has no view.
 */
fun FragmentActivity.page(type: Class<*>): View =
    supportFragmentManager.fragments.first { type.isInstance(it) }.requireView()

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * The History rows' remarks, top first (the ad row has none).
 */
fun historyRemarks(home: FragmentActivity): List<String> {
    val list = home.page(HistoryFragment::class.java).findViewById<RecyclerView>(R.id.historyRecyclerView)
    // Measuring the list and laying it out at 1000 by 5000 makes it bind holders; without this,
    // findViewHolderForAdapterPosition returns null and the !! fails.
    list.measure(0, 0)
    list.layout(0, 0, 1000, 5000)
    // Rows without a currentDecibel view, such as the ad row, are dropped by mapNotNull, so the
    // result can be shorter than itemCount.
    return (0 until list.adapter!!.itemCount).mapNotNull {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.currentDecibel)?.text?.toString()
    }
}

/**
 * Recordings last as long as the device's player says: the given milliseconds.
 */
fun recordingsLast(millis: Int) = RuntimeEnvironment.getApplication().filesDir.listFiles()!!.forEach {
    // Registers the length for every file present at call time. It must run after the recording
    // file exists and before the app asks the player for the length.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.absolutePath), ShadowMediaPlayer.MediaInfo(millis, 0))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Amplitudes::class])
class NoiseTestTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun finishedTestsAreStoredOnceNewestOnTop() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val page = controller.get().page(DecibelFragment::class.java)
        val start = page.findViewById<TextView>(R.id.startButton)
        // Three runs have recordings lasting 400, 2000 and 3000 ms. Only two rows are expected
        // afterwards, so the 400 ms run must not be stored.
        for (millis in listOf(400, 2000, 3000)) {
            start.performClick()
            assertEquals("关闭测试", start.text)
            Amplitudes.hear(100, 100, 1000, 10000)
            // From 1000 and 10000 (60 and 80 dB): current 80, minimum 60, maximum 80, and average
            // (60+80)/2 = 70. The minimum of 60 means the 100s are not among the counted readings.
            assertEquals(listOf("80.0", "60.0", "80.0", "70.0"),
                listOf(R.id.currentDecibel, R.id.minDecibelValue, R.id.maxDecibelValue, R.id.averageDecibelValue).map { page.text(it) })
            recordingsLast(millis)
            start.performClick()
            idle(2)
        }
        assertEquals(listOf("备注2", "备注1"), historyRemarks(controller.get()))
        // Leaving the screen must not store another record: the count stays at 2, and a new home
        // screen shows the same two rows.
        controller.pause().stop().destroy()
        idle(2)
        assertEquals(2, DecibelDBManager.instance.itemCount)
        assertEquals(listOf("备注2", "备注1"), historyRemarks(Robolectric.buildActivity(HomeActivity::class.java).setup().get()))
    }

    @Test
    fun withoutMicrophoneAsksForIt() {
        val page = Robolectric.buildActivity(HomeActivity::class.java).setup().get().page(DecibelFragment::class.java)
        page.findViewById<View>(R.id.aboutDecibel).performClick()
        // The info dialog closes on its button, so any dialog seen after tapping start is a new
        // one.
        dialog()!!.clickText("我知道了")
        assertNull(dialog())
        page.findViewById<View>(R.id.startButton).performClick()
        // Without RECORD_AUDIO the button keeps its idle label and a dialog appears; cancelling
        // that dialog closes it.
        assertEquals("开始测试", page.text(R.id.startButton))
        dialog()!!.clickText("取消")
        assertNull(dialog())
    }
}
