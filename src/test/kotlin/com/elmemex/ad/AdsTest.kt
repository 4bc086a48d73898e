package com.elmemex.ad

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.elmemex.app.ConfigServer
import com.elmemex.app.ConfigServer.await
import com.elmemex.app.R
import com.elmemex.app.TestScreens.click
import com.elmemex.app.TestScreens.clickText
import com.elmemex.app.TestScreens.dialog
import com.elmemex.app.TestScreens.findText
import com.elmemex.base_library.utils.SPUtil
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.page
import com.ixravo.module_decibel.recordingsLast
import com.ixravo.module_decibel.text
import com.ixravo.module_decibel.ui.activity.HomeActivity
import com.ixravo.module_decibel.ui.activity.PlayRecordingActivity
import com.ixravo.module_decibel.ui.activity.SettingActivity
import com.ixravo.module_decibel.ui.fragment.DecibelFragment
import com.ixravo.module_decibel.ui.fragment.HistoryFragment
import com.ixravo.module_decibel.ui.fragment.ToolsFragment
import com.sr.cejuyiczclds.activity.SoundActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = ConfigServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = ConfigServer.stop()
    }

    init {
        await { SPUtil.getInstance().getString("decibel_meter") != null }
    }

    /**
     * The networks of the ads in each of a screen's ad containers: banner, container, meter's container.
     */
    private fun ads(root: View) = listOf(R.id.bannerAd, R.id.frameLayoutAd, R.id.frameLayout)
        .mapNotNull { root.findViewById<ViewGroup?>(it) }.map { box -> (0 until box.childCount).map { box.getChildAt(it).tag } }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(cls, intent).setup().get()

    private fun settings() = open(SettingActivity::class.java)

    @Test
    fun pagesShowTheAdsTheirDataTurnsOn() {
        val home = open(HomeActivity::class.java)
        assertEquals(listOf(listOf("gdt")), ads(home.page(DecibelFragment::class.java)))
        assertEquals(listOf(listOf("toutiao")), ads(home.page(HistoryFragment::class.java)))
        home.click(R.id.tools)
        assertEquals(listOf(listOf("gdt"), listOf()), ads(home.page(ToolsFragment::class.java)))
        val record = File(RuntimeEnvironment.getApplication().filesDir, "rec").apply { writeText("x") }
        recordingsLast(2000)
        val play = open(PlayRecordingActivity::class.java, Intent().putExtra("decibel_info",
            DecibelInfo(1f, 2f, 1f, record.path, "", "", 1, 2000)))
        assertEquals(listOf(listOf(), listOf("gdt")), ads(play.window.decorView))
        assertEquals(listOf(listOf("gdt"), listOf()), ads(settings().window.decorView))
        assertEquals(listOf(listOf(), listOf("toutiao")), ads(open(SoundActivity::class.java).window.decorView))

        SPUtil.getInstance().putString("home_page", "{\"banner_ad\":")
        assertEquals(listOf(listOf<Any>()), ads(open(HomeActivity::class.java).page(DecibelFragment::class.java)))
    }

    @Test
    fun rewardVideoGivesAdFreeTime() {
        val settings = settings()
        listOf("1小时", "2小时").forEach {
            settings.click(R.id.noAd)
            dialog()!!.clickText("关闭")
            assertEquals("恭喜获得免广告时长 $it", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf(listOf<Any>(), listOf()), ads(settings.window.decorView))
        assertTrue(settings.window.decorView.text(R.id.noAdTime).matches(Regex("剩余免广告时长：(2小时0|1小时5\\d)分钟")))
        assertEquals(listOf(listOf<Any>()), ads(open(HomeActivity::class.java).page(DecibelFragment::class.java)))
    }

    @Test
    fun weightsPickTheNetworkAndAnOffVideoHidesTheRow() {
        listOf("100_0" to "gdt", "0_100" to "toutiao").forEach { (weights, network) ->
            val slot = "{\"status\":true,\"ad_origin\":\"gdt_toutiao\",\"ad_percent\":\"$weights\"}"
            SPUtil.getInstance().putString("setting_page", "{\"incentive_video\":$slot,\"banner_ad\":$slot}")
            val settings = settings()
            assertEquals(listOf(listOf(network), listOf()), ads(settings.window.decorView))
            settings.click(R.id.noAd)
            assertNotNull(findText(dialog()!!.window!!.decorView, "视频广告（$network）"))
            dialog()!!.dismiss()
        }
        SPUtil.getInstance().putString("setting_page", "{\"incentive_video\":{\"status\":false,\"ad_origin\":\"gdt\",\"ad_percent\":\"100\"}}")
        assertEquals(View.GONE, settings().findViewById<View>(R.id.noAd).visibility)
    }
}
