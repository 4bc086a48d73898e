package com.sr.cejuyiczclds.activity

import android.hardware.camera2.CameraCharacteristics
import com.sr.cejuyiczclds.R

/**
 * The front camera's preview, mirrored (the layout flips it).
 */
class MirrorActivity : CameraPreviewActivity() {
    override val lensFacing = CameraCharacteristics.LENS_FACING_FRONT

    override fun getLayoutId() = R.layout.activity_mirror

    override fun initView() {
        setContentText("镜子")
    }

    override fun initListener() {
    }
}
