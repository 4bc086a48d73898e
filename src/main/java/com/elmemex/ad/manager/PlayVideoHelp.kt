/*
 * Plays a reward video ad from one of two ad sources, chosen by a weighted random draw over the
 * origins and percentages in a StatusBean. Both underscore-separated lists are parsed once at
 * construction, with an unknown origin becoming gdt and an unparsable weight becoming 50. Each
 * play call gives the activity to both lazily created ad objects and then forwards the chosen ad's
 * completion or error to the caller's PlayCallback.
 */
package com.elmemex.ad.manager

import android.app.Activity
import com.elmemex.ad.net.StatusBean
import com.elmemex.ad.net.TypeBean
import java.util.Random

class PlayVideoHelp private constructor(statusBean: StatusBean) {
    companion object {
        /**
         * Returns null when the TypeBean has no incentive_video setting.
         */
        fun getPlayVideoInstance(typeBean: TypeBean): PlayVideoHelp? {
            return typeBean.incentive_video?.let { PlayVideoHelp(it) }
        }

        /**
         * The ad origin of [statusBean], drawn by its weights as the reward video draws it.
         */
        fun pickOrigin(statusBean: StatusBean) = PlayVideoHelp(statusBean).pickOrigin()
    }

    interface PlayCallback {
        fun onComplete()
        fun onError()
    }

    val status = statusBean.status

    private val adOrigin = statusBean.ad_origin.split("_").map {
        try {
            AD.AdOrigin.valueOf(it)
        } catch (e: Exception) {
            AD.AdOrigin.gdt
        }
    }

    private val adPercent = statusBean.ad_percent.split("_").map {
        try {
            it.toInt()
        } catch (e: Exception) {
            50
        }
    }

    private val gdt by lazy { AD.instance.createGdtAd() }
    private val tt by lazy { AD.instance.createTtAd() }

    fun playAdVideo(activity: Activity, callback: PlayCallback) {
        // Both lazy ad objects are created and given the activity before the draw, whichever one
        // is played.
        gdt.setActivity(activity)
        tt.setActivity(activity)
        when (pickOrigin()) {
            AD.AdOrigin.gdt -> playGDTVideoAd(callback)
            AD.AdOrigin.toutiao -> playTouTiaoVideoAd(callback)
            else -> playGDTVideoAd(callback)
        }
    }

    private fun pickOrigin(): AD.AdOrigin {
        // Pick an ad origin at random, weighted by the configured percentages
        val range = adPercent.sum()
        // Draws next in [0, sum). For example, weights 30_70 sum to 100, so draws 0–29 pick the
        // first origin and draws 30–99 pick the second.
        val next = Random().nextInt(range)
        var total = 0
        for (i in adPercent.indices) {
            total += adPercent[i]
            if (total > next) {
                // A weight with no matching origin at its position falls back to the first origin.
                return if (i < adOrigin.size) {
                    adOrigin[i]
                } else {
                    adOrigin[0]
                }
            }
        }
        return adOrigin[0]
    }

    private fun playGDTVideoAd(callback: PlayCallback) {
        gdt.showRewardVideoAD(object : IRewardVideoCallback {
            override fun onComplete() {
                callback.onComplete()
            }

            override fun onError() {
                callback.onError()
            }
        })
    }

    private fun playTouTiaoVideoAd(callback: PlayCallback) {
        tt.showRewardVideoAd(object : IRewardVideoCallback {
            override fun onComplete() {
                callback.onComplete()
            }

            override fun onError() {
                callback.onError()
            }
        })
    }
}
