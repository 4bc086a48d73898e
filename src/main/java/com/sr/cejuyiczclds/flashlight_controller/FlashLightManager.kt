package com.sr.cejuyiczclds.flashlight_controller

import android.content.Context
import android.hardware.camera2.CameraManager

/**
 * The phone's torch, through the first camera's flash.
 */
class FlashLightManager private constructor() {
    private var cameraManager: CameraManager? = null

    var flashLightState = false
        private set

    fun init(context: Context?) {
        cameraManager = context?.applicationContext?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    }

    fun startFlashLight(on: Boolean) {
        val manager = cameraManager ?: return
        try {
            val id = manager.cameraIdList.firstOrNull() ?: return
            manager.setTorchMode(id, on)
            flashLightState = on
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun killFlashLight() {
        if (flashLightState) startFlashLight(false)
    }

    companion object {
        private val manager by lazy { FlashLightManager() }

        @JvmStatic
        fun getInstance() = manager
    }
}
