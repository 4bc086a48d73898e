/*
 * Shows a camera preview while the screen is in front, shared by the camera tools. onResume opens
 * the camera once the TextureView has a surface, either at once or through a listener. openCamera
 * picks the first camera facing lensFacing, keeps its characteristics and opens it. onOpened
 * creates a session on the preview surface. onConfigured builds a preview request, applies
 * keepSettings and starts it repeating. onPause closes the session and then the device. All camera
 * callbacks run on the main thread.
 */
package com.sr.cejuyiczclds.activity

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.toast
import com.sr.cejuyiczclds.R

/**
 * The camera tools' shared part: the preview of the camera facing lensFacing in the layout's
 * TextureView `preview`, open while the screen is in front.
 */
abstract class CameraPreviewActivity : BaseActivity() {
    /**
     * Read each time the camera opens; a subclass can override it to pick another facing.
     */
    open val lensFacing = CameraCharacteristics.LENS_FACING_BACK
    private val cameraManager by lazy { getSystemService(CAMERA_SERVICE) as CameraManager }
    /**
     * Camera callbacks posted here run on the UI thread, so they may show toasts.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var request: CaptureRequest.Builder? = null
    /**
     * Set before the device opens, so keepSettings can read sensor details such as the active
     * array. It stays null when no matching camera is found.
     */
    protected var characteristics: CameraCharacteristics? = null

    override fun onResume() {
        super.onResume()
        val preview = findViewById<TextureView>(R.id.preview)
        // The surface may still exist when the screen resumes, and then no listener callback would
        // come.
        if (preview.isAvailable) {
            openCamera(preview)
        } else {
            preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = openCamera(preview)
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
                // Returning true lets the TextureView release its SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
        }
    }

    override fun onPause() {
        // The session is closed before its device. Nulling it makes updatePreview send nothing
        // until a new session exists.
        session?.close()
        camera?.close()
        session = null
        camera = null
        super.onPause()
    }

    private fun openCamera(preview: TextureView) {
        try {
            // A missing camera throws here, inside the try. Camera access errors and a missing
            // camera permission also land in the catch and show the failure toast.
            val id = cameraManager.cameraIdList.firstOrNull {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lensFacing
            } ?: throw IllegalStateException("no camera facing $lensFacing")
            characteristics = cameraManager.getCameraCharacteristics(id)
            cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    camera = device
                    startPreview(device, Surface(preview.surfaceTexture))
                }

                // On disconnect or error the device is only closed; no message is shown.
                override fun onDisconnected(device: CameraDevice) = device.close()

                override fun onError(device: CameraDevice, error: Int) = device.close()
            }, handler)
        } catch (e: Exception) {
            e.printStackTrace()
            toast(getString(R.string.openCameraFail))
        }
    }

    private fun startPreview(device: CameraDevice, surface: Surface) {
        device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                session = configured
                // The request exists only from here on; updatePreview returns early before this.
                request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(surface) }
                // keepSettings runs on every fresh request, so a subclass's settings come back
                // after pause and resume.
                updatePreview { keepSettings() }
            }

            override fun onConfigureFailed(failed: CameraCaptureSession) {
                toast(getString(R.string.openCameraFail))
            }
        }, handler)
    }

    /**
     * The tool's own settings, put on every new preview request, so that they stay when the preview starts again.
     */
    protected open fun CaptureRequest.Builder.keepSettings() {}

    /**
     * Changes the preview request's settings and sends it to the camera again.
     */
    protected fun updatePreview(change: CaptureRequest.Builder.() -> Unit) {
        // The builder is kept between calls, so each change adds to the settings made earlier.
        val builder = request ?: return
        builder.change()
        // Replaces the previous repeating request. With no session the builder still changes, but
        // nothing is sent.
        session?.setRepeatingRequest(builder.build(), null, handler)
    }
}
