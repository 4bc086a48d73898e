package com.sr.cejuyiczclds.activity

import android.widget.TextView
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.custom.ProtractorView

/**
 * A protractor over the camera preview: the user drags its two arms and reads the angle between.
 */
class CycleRulerActivity : CameraPreviewActivity() {
    override fun getLayoutId() = R.layout.activity_protractor

    override fun initView() {
        setContentText("量角器")
    }

    override fun initListener() {
        findViewById<ProtractorView>(R.id.protractorView).onAngleChanged = {
            findViewById<TextView>(R.id.angle).text = String.format("%.1f°", it)
        }
    }
}
