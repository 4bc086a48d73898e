package com.elmemex.app

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Size
import android.view.TextureView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The phone's cameras: a back camera "0" and a front camera "1", and the preview requests they get.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class Cameras : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        requests.add(session.device.id to request)
        return requests.size
    }

    companion object {
        /**
         * Each preview request with the id of the camera it went to.
         */
        val requests = mutableListOf<Pair<String, CaptureRequest>>()
        val activeArray = Rect(0, 0, 4000, 3000)

        fun register() {
            val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
                val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
                shadowOf(characteristics).apply {
                    set(CameraCharacteristics.LENS_FACING, facing)
                    set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                        StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1920, 1080)).build())
                    set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray)
                    set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
                }
                shadowOf(manager).addCamera(id.toString(), characteristics)
            }
        }

        /**
         * The preview's surface becomes available, as the device would make it.
         */
        fun surfaceReady(view: TextureView) {
            view.setSurfaceTexture(SurfaceTexture(0))
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(view.surfaceTexture!!, view.width, view.height)
            TestScreens.idle()
        }
    }
}
