/*
 * Fills a page's ad containers when show runs. The Builder sets the containers, and show then
 * works in order. It first returns during ad-free time, which comes from SPUtil's last-video time
 * and count. It then reads the page's control data, puts one ad view into the banner container and
 * one into the native container, and records the controller in the shared `shown` list. hideAd
 * clears every recorded controller at once, and destroy clears and unregisters only this one.
 */
package com.elmemex.ad.manager

import android.app.Activity
import android.view.ViewGroup
import com.elmemex.ad.adcontrol.getPageControlData
import com.elmemex.ad.net.StatusBean
import com.elmemex.base_library.utils.SPUtil

/**
 * Fills one page's ad containers as that page's control data says, unless ad-free time runs.
 */
class AdController private constructor(private val activity: Activity, private val page: String) {
    private var container: ViewGroup? = null
    private var bannerContainer: ViewGroup? = null

    class Builder(activity: Activity, page: String) {
        private val controller = AdController(activity, page)

        fun setContainer(container: ViewGroup?) = apply { controller.container = container }

        fun setBannerContainer(container: ViewGroup?) = apply { controller.bannerContainer = container }

        fun create() = controller
    }

    fun show() {
        // Checked before anything is read, so no container changes and nothing is recorded while
        // ad-free time runs.
        if (isNoAdTime()) return
        val data = getPageControlData(page) ?: return
        fill(bannerContainer, data.banner_ad)
        fill(container, data.native_ad)
        // Added even when neither slot was filled. Calling show twice records this controller
        // twice, and destroy's remove takes out one entry.
        shown.add(this)
    }

    private fun fill(container: ViewGroup?, slot: StatusBean?) {
        // `status != true` also skips a slot the page's data leaves out (null), just as it skips
        // status false.
        if (container == null || slot?.status != true) return
        val origin = PlayVideoHelp.pickOrigin(slot)
        // Every origin other than toutiao, null included, gets a gdt ad.
        val ad = if (origin == AD.AdOrigin.toutiao) AD.instance.createTtAd() else AD.instance.createGdtAd()
        // Old views are removed first, so a repeated show replaces the ad instead of stacking a
        // second one.
        container.removeAllViews()
        container.addView(ad.createAdView(activity))
    }

    private fun clear() {
        container?.removeAllViews()
        bannerContainer?.removeAllViews()
    }

    fun destroy() {
        clear()
        shown.remove(this)
    }

    companion object {
        const val HOUR = 60 * 60 * 1000L
        private val shown = mutableListOf<AdController>()

        /**
         * Each watched video within the ad-free time adds an hour.
         */
        fun getNoAdTime(count: Int): Long = count * HOUR

        /**
         * The whole hours of getNoAdTime, which equal count: a count of 3 gives "3小时".
         */
        fun getNoAdTimeTip(count: Int) = "${getNoAdTime(count) / HOUR}小时"

        fun isNoAdTime(): Boolean {
            val sp = SPUtil.getInstance()
            // The window runs from the last video's time for count hours. With a count of 2
            // watched at time T, this holds until T + 7,200,000 ms. With nothing stored, both
            // defaults are 0, so the window is 0 and this is false.
            return System.currentTimeMillis() - sp.getLong("see_video_time_key", 0) <
                    getNoAdTime(sp.getInt("see_video_count_key", 0))
        }

        /**
         * Takes away every ad that is shown now.
         */
        fun hideAd() {
            shown.forEach { it.clear() }
            // Emptied after clearing, so a later destroy on one of these controllers finds nothing
            // to remove.
            shown.clear()
        }
    }
}
