/*
 * Shows a live camera preview while recording ambient audio, and overlays the current, minimum,
 * maximum and average decibel readings on that preview. The Camera2 chain runs in a fixed order:
 * the texture becomes available, initCamera2 opens the device, openCallBack sizes the buffer and
 * creates a session, and sessionCallback starts a repeating preview request. Alongside it,
 * startDecibelTest records to a new file and polls NoiseTest on a Timer, posting the statistics to
 * the UI thread. The take-picture and remake buttons stop and restart both the camera and the test
 * together. stopDecibelTest stores the recording as a DecibelInfo if it is long enough, and the
 * save and share actions composite the preview frame with the overlay into a JPEG.
 */
package com.ixravo.module_decibel.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaPlayer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.custom.NoiseTest
import com.ixravo.module_decibel.custom.getDecibelDes
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yanzhenjie.permission.AndPermission

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

class AroundNoiseActivity : BaseActivity() {
    private val cameraManager: CameraManager by lazy {
        getSystemService(CAMERA_SERVICE) as CameraManager
    }
    /**
     * The setter reloads cameraCharacteristics, so the switch-camera handler can change the id and
     * call initCamera2 without loading them itself. The setter does not run for the initial 0, so
     * initView loads the characteristics for that id.
     */
    private var cameraId: Int = 0
        set(value) {
            field = value
            this.cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId.toString())
        }

    /**
     * Read by openCallBack to get the stream configuration map of the camera currently selected by
     * cameraId.
     */
    private lateinit var cameraCharacteristics: CameraCharacteristics
    /**
     * The handler is bound to the looper of whichever thread first reads it. That thread must have
     * a looper, or the non-null assertion throws. Camera open, session and repeating-request
     * callbacks are all delivered on it.
     */
    private val childHandler: Handler by lazy {
        Handler(Looper.myLooper()!!)
    }
    /**
     * Formats every displayed decibel value with exactly one fractional digit, so 42 shows as
     * 42.0.
     */
    private val numberFormat: NumberFormat = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 1
        minimumFractionDigits = 1
    }

    /**
     * Float.MIN_VALUE is the smallest positive float, and here it marks "no reading yet": the
     * setter skips the TextView for that value, so a reset leaves the previous text on screen. The
     * setter also skips the view once the activity is finishing.
     */
    private var maxDecibel: Float = Float.MIN_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MIN_VALUE) findViewById<TextView>(R.id.maxDecibelValue).text =
                numberFormat.format(value)
        }
    /**
     * Float.MAX_VALUE is the "no reading yet" sentinel, so the first counted reading always
     * replaces it.
     */
    private var minDecibel: Float = Float.MAX_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MAX_VALUE) findViewById<TextView>(R.id.minDecibelValue).text =
                numberFormat.format(value)
        }
    /**
     * Shares maxDecibel's sentinel. startDecibelTest's running-mean formula multiplies the old
     * value by zero on the first counted reading, so the sentinel never leaks into the mean.
     */
    private var avgDecibel: Float = Float.MIN_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MIN_VALUE) findViewById<TextView>(R.id.averageDecibelValue).text =
                numberFormat.format(value)
        }
    /**
     * Recordings are created in the app's private files directory.
     */
    private val dir by lazy { BaseConstant.application.filesDir }

    //标志好TextureView 是否可用
    private var surfaceTextureAvailable = false
    /**
     * A non-null timer means a test is running. onDestroy uses this to avoid stopping, and so
     * saving, the same recording twice.
     */
    private var timer: Timer? = null
    /**
     * Kept after stopping so stopDecibelTest can still reach the recorded file.
     */
    private var noiseTest: NoiseTest? = null

    override fun isActionBar(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_around_noise
    }

    override fun initView() {
        // Loads the characteristics explicitly because the cameraId setter has not run yet. The
        // camera itself opens later, from onSurfaceTextureAvailable, while the decibel test starts
        // at once.
        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId.toString())
        startDecibelTest()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.close).setOnClickListener {
            closeCamera2()
            finish()
        }
        findViewById<ImageView>(R.id.changeCameraId).setOnClickListener {
            closeCamera2()
            // Flips cameraId between the two LENS_FACING constant values. The setter refreshes the
            // characteristics before initCamera2 reopens the device.
            cameraId =
                if (cameraId == CameraCharacteristics.LENS_FACING_BACK) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            initCamera2()
        }
        // Opens a bottom sheet offering save-to-album, share or cancel. Save and share each render
        // a fresh JPEG through getSharePic.
        findViewById<ImageView>(R.id.saveImage).setOnClickListener { view ->
            val inflate =
                LayoutInflater.from(this).inflate(R.layout.dialog_share_around, null)
            if (inflate != null) {
                val bottomSheetDialog = BottomSheetDialog(this)
                bottomSheetDialog.setContentView(inflate)
                bottomSheetDialog.show()
                inflate.findViewById<View>(R.id.saveImageToAlbum).setOnClickListener {
                    // WRITE_EXTERNAL_STORAGE is requested at runtime, and the sheet is dismissed
                    // whether it is granted or denied.
                    AndPermission.with(this)
                        .runtime()
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .onDenied { permissions ->
                            toast("为了将图片保存到相册，您需要开启存储权限")
                            bottomSheetDialog.dismiss()
                        }
                        .onGranted { permissions ->
                            saveToAlbum()
                            bottomSheetDialog.dismiss()
                        }
                        .start()
                }
                inflate.findViewById<View>(R.id.shareImage)
                    .setOnClickListener {
                        val f = getSharePic()
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "image/*"
                        // The authority string must match a FileProvider declared under that name,
                        // or getUriForFile throws for the cache file.
                        val uri =
                            FileProvider.getUriForFile(
                                this,
                                "$packageName.decibel.share",
                                f
                            )
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        startActivity(intent)
                    }
                inflate.findViewById<View>(R.id.cancel).setOnClickListener {
                    bottomSheetDialog.dismiss()
                }
            }
        }
        // Freezes the screen for saving: it closes the camera, stops and stores the recording,
        // then advances both switchers to show the post-capture controls.
        findViewById<ImageView>(R.id.takePicture).setOnClickListener {
            closeCamera2()
            stopDecibelTest()
            findViewById<ViewSwitcher>(R.id.takePictureSwitcher).showNext()
            findViewById<ViewSwitcher>(R.id.rightSwitcher).showNext()
        }
        // Reverses takePicture: it reopens the camera, starts a new recording with reset
        // statistics, and advances the switchers back.
        findViewById<ImageView>(R.id.remake).setOnClickListener {
            initCamera2()
            startDecibelTest()
            findViewById<ViewSwitcher>(R.id.takePictureSwitcher).showNext()
            findViewById<ViewSwitcher>(R.id.rightSwitcher).showNext()
        }
        // The camera is opened only once the texture exists, because onOpened needs its
        // SurfaceTexture to build the output Surface.
        findViewById<TextureView>(R.id.aroundTextureView).surfaceTextureListener =
            object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture?,
                    width: Int,
                    height: Int
                ) {
                    surfaceTextureAvailable = true
                    initCamera2()
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                    // The camera closes with its surface; onSurfaceTextureAvailable opens it again.
                    closeCamera2()
                    return true
                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture?,
                    width: Int, height: Int
                ) {
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
                }
            }
        // Runs when openCamera succeeds. It picks a buffer size, wraps the texture in a Surface
        // and requests a session, and sessionCallback continues from there.
        openCallBack = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                val surfaceTexture = findViewById<TextureView>(R.id.aroundTextureView).surfaceTexture
                // If the map or its SurfaceTexture sizes are missing, a toast is shown and no
                // session is created, although the device stays open.
                val map: StreamConfigurationMap? =
                    cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                val outputSizes = map?.getOutputSizes(SurfaceTexture::class.java)?.toList()
                if (outputSizes == null) {
                    Toast.makeText(this@AroundNoiseActivity, R.string.openCameraFail, Toast.LENGTH_SHORT).show()
                    return
                }
                val viewHeight = findViewById<TextureView>(R.id.aroundTextureView).height.toFloat()
                val viewWidth = findViewById<TextureView>(R.id.aroundTextureView).width.toFloat()
                // 选取宽高比与预览控件最接近的输出尺寸
                val differences = outputSizes.map { it.height.toFloat() / it.width - viewWidth / viewHeight }
                    .map { abs(it) }
                val minDifference = differences.min()
                // min() is null only for an empty list, in which case the buffer keeps its default
                // size. For example, with a 1080x1920 view the target is 0.5625: a 1920x1080
                // output gives 1080/1920 = 0.5625 (difference 0), and 1600x1200 gives 0.75
                // (difference 0.1875), so 1920x1080 wins.
                if (minDifference != null) {
                    val s = outputSizes[differences.indexOf(minDifference)]
                    // Width and height are passed swapped, matching the swapped ratio used when
                    // comparing sizes.
                    surfaceTexture.setDefaultBufferSize(s.height, s.width)
                    Log.e(this@AroundNoiseActivity.javaClass.simpleName, "size:$s")
                }
                Log.e(this@AroundNoiseActivity.javaClass.simpleName, "outputSizes:$outputSizes")
                // Stored in a field because sessionCallback adds this same Surface as the request
                // target.
                surface = Surface(surfaceTexture)
                try {
                    cameraDevice?.createCaptureSession(listOf(surface), sessionCallback, childHandler)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
            }
        }
        // Completes the chain once the session is configured: it builds a preview request aimed at
        // surface and repeats it.
        sessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onClosed(session: CameraCaptureSession) {
                super.onClosed(session)
            }

            override fun onConfigured(session: CameraCaptureSession) {
                this@AroundNoiseActivity.session = session
                try {
                    // If the device is already closed here, the exception is caught and no
                    // repeating request is issued.
                    captureRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
                captureRequestBuilder?.addTarget(surface)
                captureRequestBuilder?.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
                val request = captureRequestBuilder?.build()
                if (request != null) {
                    // Continuous-picture autofocus is set on the repeating request so focus keeps
                    // adjusting while previewing.
                    this@AroundNoiseActivity.session?.setRepeatingRequest(request, null, childHandler)
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
            }
        }
    }

    private var cameraDevice: CameraDevice? = null

    /**
     * openCallBack and sessionCallback are assigned in initListener, so initCamera2 must not run
     * before it.
     */
    private lateinit var openCallBack: CameraDevice.StateCallback
    private var session: CameraCaptureSession? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    private lateinit var surface: Surface
    private lateinit var sessionCallback: CameraCaptureSession.StateCallback
    /**
     * Checks the camera permission but does not request it. Without the permission it only toasts
     * and leaves the preview empty.
     */
    private fun initCamera2() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(this, "打开相机失败，没有相机权限", Toast.LENGTH_SHORT).show()
            return
        }
        cameraManager.openCamera(cameraId.toString(), openCallBack, childHandler)
    }

    /**
     * Copies the JPEG from getSharePic into the DCIM/Camera folder of external storage, named
     * after the cache file plus ".jpg". It then deletes the cache copy and toasts success only if
     * the target exists and is non-empty.
     */
    fun saveToAlbum() {
        var r: Int
        val byteArray = ByteArray(1024)
        val imgFile = getSharePic()
        var srcDir = File(Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_DCIM + File.separator + "Camera")
        if (!srcDir.exists()) {
            srcDir.mkdirs()
        }
        val imgPath = srcDir.absolutePath + File.separator + imgFile.getName() + ".jpg"
        srcDir = File(imgPath)
        if (!srcDir.exists()) {
            srcDir.createNewFile()
        }
        val fos = FileOutputStream(srcDir)
        val fis = FileInputStream(imgFile)
        try {
            // Copies in 1024-byte chunks until read returns -1.
            while (fis.read(byteArray).also { r = it } != -1) {
                fos.write(byteArray, 0, r)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // A partial copy is removed, so the check below reports the failure.
            srcDir.delete()
        } finally {
            fis.close()
            fos.close()
        }
        imgFile.delete()
        if (srcDir.exists() && srcDir.length() > 0) {
            toast("保存成功")
        } else {
            toast("保存失败")
        }
    }

    /**
     * Renders the current preview frame and draws the topView overlay onto it at the origin, then
     * writes the result to a cache file named after the current millisecond as a JPEG at quality
     * 100.
     */
    fun getSharePic(): File {
        val f =
            File(this.cacheDir, System.currentTimeMillis().toString())
        val cacheDir = this.cacheDir
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        if (f.exists()) {
            f.delete()
        }
        f.createNewFile()
        val textureView = findViewById<TextureView>(R.id.aroundTextureView)
        val bitmap =
            Bitmap.createBitmap(textureView.width, textureView.height, Bitmap.Config.ARGB_8888)
        // Fills the bitmap with the TextureView's current frame. The bitmap has the view's own
        // pixel size, so topView is drawn over it unscaled.
        textureView.getBitmap(bitmap)

        val topView = findViewById<ConstraintLayout>(R.id.topView)
        val bitmap2 =
            Bitmap.createBitmap(topView.width, topView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap2)
        topView.draw(canvas)
        val bitmapCanvas = Canvas(bitmap)
        bitmapCanvas.drawBitmap(bitmap2, 0f, 0f, Paint())
        FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return f
    }

    /**
     * Closes the session before its device. Both fields keep their references, so a later call
     * closes them again.
     */
    private fun closeCamera2() {
        session?.close()
        cameraDevice?.close()
    }


    override fun onDestroy() {
        closeCamera2()
        // Skips stopping when takePicture already stopped the test, which prevents a second
        // database insert for the same file.
        if (timer != null) {
            stopDecibelTest()
        }
        super.onDestroy()
    }

    /**
     * Resets all three statistics, creates a uniquely named file and starts recording, then
     * samples NoiseTest on a timer.
     */
    private fun startDecibelTest() {
        timer = Timer()
        maxDecibel = Float.MIN_VALUE
        minDecibel = Float.MAX_VALUE
        avgDecibel = Float.MIN_VALUE
        var tempName = System.currentTimeMillis().toString()
        var innerFile = File(dir, tempName)
        var i = 0
        // Suffixes accumulate: if "1700" exists the name becomes "1700(1)", and if that exists too
        // it becomes "1700(1)(2)".
        while (innerFile.exists()) {
            i++
            tempName += "($i)"
            innerFile = File(dir, tempName)
        }
        if (!innerFile.exists()) {
            innerFile.createNewFile()
        }
        val noiseTest = NoiseTest(innerFile)
        this.noiseTest = noiseTest
        // On failure stopDecibelTest still runs with this noiseTest set, so it goes through its
        // save path for the empty recording.
        if (!noiseTest.startRecording()) {
            stopDecibelTest()
            toast("录音失败")
            return
        }
        // Only the UI thread touches this counter, because every increment happens inside
        // runOnUiThread.
        var readingCount = 0
        // Fires every 100 ms on the Timer's own thread, starting after 100 ms. A null reading from
        // getDecibel is skipped without counting.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                val value = noiseTest.getDecibel() ?: return
                Log.i(this@AroundNoiseActivity.javaClass.simpleName, "分贝值：$value")
                // Infinite readings return before runOnUiThread, so they neither advance
                // readingCount nor touch the statistics.
                val dNumber =
                    if (value != Float.NEGATIVE_INFINITY && value != Float.POSITIVE_INFINITY) value else return
                runOnUiThread {
                    // 前两次读数不计入统计
                    readingCount++
                    if (readingCount <= 2) return@runOnUiThread
                    findViewById<TextView>(R.id.currentDecibel).text =
                        numberFormat.format(dNumber)
                    if (dNumber < minDecibel) {
                        minDecibel = dNumber
                    }
                    if (dNumber > maxDecibel) {
                        maxDecibel = dNumber
                    }
                    // Running mean over the counted readings only. readingCount still includes the
                    // two skipped ticks, so (readingCount - 2) readings are averaged. At
                    // readingCount = 3 the result is just dNumber. With readings 40 and then 50,
                    // the mean goes 40.0 and then (1*40 + 50)/2 = 45.0.
                    avgDecibel =
                        ((readingCount - 3) * avgDecibel + dNumber) / (readingCount - 2)
                }
            }
        }, 100, 100)
    }

    /**
     * Cancels sampling and stops the recorder, then measures the file with MediaPlayer. It inserts
     * a DecibelInfo only when getDecibelDes returns a description and the recording lasts at least
     * 500 ms.
     */
    private fun stopDecibelTest() {
        timer?.cancel()
        timer = null
        noiseTest?.stopRecording()
        val file = noiseTest?.file ?: return
        // The description is derived from the average, so a test with no counted readings passes
        // the Float.MIN_VALUE sentinel here.
        val des = getDecibelDes(avgDecibel)
        // This test's figures, kept before remake resets the fields ahead of onPrepared.
        val min = minDecibel
        val max = maxDecibel
        val avg = avgDecibel
        if (des != null) {
            val mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setDataSource(file.absolutePath)
                // Preparation is asynchronous, so the insert happens later in onPrepared. Each
                // path releases the player: the error listener, the prepared listener, or the
                // catch block.
                mediaPlayer.prepareAsync()
                mediaPlayer.setOnErrorListener { mp, _, _ ->
                    mp.release()
                    true
                }
                mediaPlayer.setOnPreparedListener { mp ->
                    val duration = mp.duration
                    mp.release()
                    if (duration < 500) {
                        //短于0.5秒的录音文件舍弃
                        return@setOnPreparedListener
                    }
                    // The start time is estimated as now minus the clip duration. The default note
                    // is numbered from the current item count plus one.
                    DecibelDBManager.instance.insert(
                        DecibelInfo(
                            min,
                            max,
                            avg,
                            file.absolutePath,
                            des,
                            "备注${DecibelDBManager.instance.itemCount + 1}",
                            System.currentTimeMillis() - duration,
                            duration
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mediaPlayer.release()
            }
        }
    }
}
