/*
 * Hands out ads of two networks from one lazily created AD instance; each ad builds its view and
 * shows a reward video through StandInAdNetwork, tagged with its origin's enum name ("gdt" or
 * "toutiao"). setActivity must come before a reward video, or the callback gets onError.
 */
package com.elmemex.ad.manager

import android.app.Activity
import android.view.View
import com.elmemex.ad.network.StandInAdNetwork

class AD private constructor() {
    enum class AdOrigin { gdt, toutiao }

    fun createGdtAd() = GdtAd()

    fun createTtAd() = TtAd()

    companion object {
        // `by lazy` builds the one AD on first access and, in its default synchronized mode, only
        // once across threads.
        val instance: AD by lazy { AD() }
    }
}

/**
 * An ad of one network, shown in the given activity.
 */
open class NetworkAd(val origin: AD.AdOrigin) {
    private var activity: Activity? = null

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun createAdView(activity: Activity): View = StandInAdNetwork.adView(activity, origin.name)

    protected fun showRewardVideo(callback: IRewardVideoCallback) {
        // The field is copied to a local so the null and isFinishing checks still hold when it is
        // passed on.
        val current = activity
        if (current == null || current.isFinishing) {
            callback.onError()
            return
        }
        StandInAdNetwork.showRewardVideo(current, origin.name) { callback.onComplete() }
    }
}

class GdtAd : NetworkAd(AD.AdOrigin.gdt) {
    fun showRewardVideoAD(callback: IRewardVideoCallback) = showRewardVideo(callback)
}

class TtAd : NetworkAd(AD.AdOrigin.toutiao) {
    fun showRewardVideoAd(callback: IRewardVideoCallback) = showRewardVideo(callback)
}
