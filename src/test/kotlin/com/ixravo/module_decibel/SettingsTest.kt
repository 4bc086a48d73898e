/*
 * Checks the settings screen: its about and feedback links, the rows filled from ConfigServer, the
 * actions those rows start, and Back handling in the web page screen. settings is built lazily, so
 * the first read of rows creates the activity. In the server test, that read happens only after
 * ConfigServer.start.
 */
package com.ixravo.module_decibel

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.sdk.android.feedback.impl.FeedbackActivity
import com.elmemex.app.ConfigServer
import com.elmemex.app.ConfigServer.await
import com.elmemex.app.TestScreens.click
import com.elmemex.app.TestScreens.clickText
import com.elmemex.app.TestScreens.dialog
import com.elmemex.app.TestScreens.opened
import com.elmemex.base_library.ui.AboutActivity
import com.ixravo.module_decibel.ui.activity.SettingActivity
import com.sr.cejuyiczclds.activity.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the activity is created on first use rather than with the test instance.
     */
    private val settings by lazy { Robolectric.buildActivity(SettingActivity::class.java).setup().get() }
    /**
     * Read afresh on each access, because the server rows arrive after the screen is built;
     * children without an otherItemDescribe view are skipped.
     */
    private val rows get() = settings.findViewById<ViewGroup>(R.id.settingRootView).let { root ->
        (0 until root.childCount).mapNotNull { root.getChildAt(it).findViewById<TextView?>(R.id.otherItemDescribe) }
    }

    /**
     * Clicks the parent of the matching text, which is the row itself; first throws if no row
     * shows that text.
     */
    private fun tap(row: String) {
        (rows.first { it.text == row }.parent as View).performClick()
    }

    @After
    fun stopServer() = ConfigServer.stop()

    @Test
    fun aboutAndFeedback() {
        settings.click(R.id.aboutUs)
        assertEquals("分贝测试仪\n版本 1.0", opened(AboutActivity::class.java).window.decorView.text(R.id.content))
        settings.click(R.id.feedback)
        assertEquals("意见反馈", opened(FeedbackActivity::class.java).title)
    }

    @Test
    fun serverRowsOpenPageMiniProgramAndApk() {
        ConfigServer.start()
        // The rows arrive from the server asynchronously, so await polls until at least one is
        // shown.
        await { rows.isNotEmpty() }
        assertEquals(listOf("使用帮助", "测量小程序", "推荐应用", "旧版应用"), rows.map { it.text.toString() })
        tap("使用帮助")
        assertEquals("http://localhost:8089/files/help.html",
            opened(WebViewActivity::class.java).intent.getStringExtra(WebViewActivity.URL_KEY))
        tap("测量小程序")
        // WeChat is not on these machines: the SDK's launch call is reached and fails its check.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq failed") })

        tap("旧版应用")
        dialog()!!.clickText("是")
        // The first download row must end in the download-failure toast.
        await { ShadowToast.getTextOfLatestToast() == "下载失败" }
        tap("推荐应用")
        dialog()!!.clickText("是")
        // A second tap while that download is still running must show the in-progress toast.
        tap("推荐应用")
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast())
        var install: Intent? = null
        // Polls the started activities until the install intent appears: an ACTION_VIEW whose URI
        // comes from the app's fileprovider.
        await { install = shadowOf(app).nextStartedActivity; install?.action == Intent.ACTION_VIEW }
        assertEquals("${app.packageName}.fileprovider", install!!.data!!.authority)
    }

    @Test
    fun webPageBackWalksHistoryFirst() {
        val web = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra(WebViewActivity.URL_KEY, "http://localhost:8089/a")).setup().get()
        val page = web.findViewById<LinearLayout>(R.id.view).getChildAt(0) as WebView
        assertEquals("http://localhost:8089/a", page.url)
        // Pushes two history entries so that Back has a page to return to.
        listOf("a", "b").forEach { shadowOf(page).pushEntryToHistory("http://localhost:8089/$it") }
        web.onBackPressed()
        // The first Back goes back inside the WebView and leaves the screen open; the second Back
        // finishes it.
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertFalse(web.isFinishing)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
