/*
 * Zooms the base preview with a SeekBar. Each slider change calls updatePreview, which runs
 * keepSettings again. keepSettings also runs when a new preview starts, so the chosen zoom
 * survives pause and resume.
 */
package com.sr.cejuyiczclds.activity

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.widget.SeekBar
import com.sr.cejuyiczclds.R

/**
 * The back camera's preview, zoomed from 1x up to the camera's maximum digital zoom.
 */
class MagnifierActivity : CameraPreviewActivity() {
    override fun getLayoutId() = R.layout.activity_magnifier

    override fun initView() {
        setContentText("放大镜")
    }

    override fun initListener() {
        findViewById<SeekBar>(R.id.zoom).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so changes made from code also apply the zoom.
                updatePreview { keepSettings() }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * The slider's zoom, as a crop of the sensor's middle.
     */
    override fun CaptureRequest.Builder.keepSettings() {
        val seekBar = findViewById<SeekBar>(R.id.zoom)
        // Before the camera's characteristics are known, no crop is set and the preview is not
        // zoomed.
        val camera = characteristics ?: return
        val active = camera.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
        // A camera without this key counts as 1, so the crop stays the whole active array.
        val maxZoom = camera.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        // With a maximum of 4 and progress 50 of 100, zoom is 1 + 3 × 0.5 = 2.5. A 4000×3000 array
        // then gives half sizes of 800 and 600, a centred 1600×1200 crop.
        val zoom = 1 + (maxZoom - 1) * seekBar.progress / seekBar.max
        val halfWidth = (active.width() / zoom / 2).toInt()
        val halfHeight = (active.height() / zoom / 2).toInt()
        val crop = Rect(active.centerX() - halfWidth, active.centerY() - halfHeight,
            active.centerX() + halfWidth, active.centerY() + halfHeight)
        set(CaptureRequest.SCALER_CROP_REGION, crop)
    }
}
