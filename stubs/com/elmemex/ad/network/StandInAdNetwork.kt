/*
 * Stand-in for the two ad networks behind com.elmemex.ad.manager.AD (neither SDK is served):
 * a banner or container ad is a plain placeholder view with the word 广告, and a reward video is a
 * plain placeholder dialog that reports completion when the user closes it.
 */
package com.elmemex.ad.network

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

object StandInAdNetwork {

    fun adView(activity: Activity, network: String): View = TextView(activity).apply {
        text = "广告"
        tag = network
        gravity = Gravity.CENTER
        setPadding(0, 24, 0, 24)
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
    }

    fun showRewardVideo(activity: Activity, network: String, onClosed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("广告")
            .setMessage("视频广告（$network）")
            .setCancelable(false)
            .setPositiveButton("关闭") { _, _ -> onClosed() }
            .show()
    }
}
