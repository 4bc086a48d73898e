package com.sr.cejuyiczclds.activity

import android.view.View
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.custom.StrokeView

/**
 * The camera preview with the user's finger strokes drawn over it.
 */
class HandleActivity : CameraPreviewActivity() {
    override fun getLayoutId() = R.layout.activity_handle

    override fun initView() {
        setContentText("手势")
    }

    override fun initListener() {
        findViewById<View>(R.id.clearStrokes).setOnClickListener {
            findViewById<StrokeView>(R.id.strokeView).clear()
        }
    }
}
