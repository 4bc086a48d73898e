/*
 * Measures ambient sound level while recording audio to a file and stores a summary of each test.
 * The start button checks the RECORD_AUDIO permission, then startDecibelTest creates a uniquely
 * named file, starts a NoiseTest recording on it, and runs a Timer that polls getDecibel every 100
 * ms. Each usable reading goes to the UI thread, where the current value, bar view, minimum,
 * maximum and running average are updated; the min/max/avg setters write their own TextViews. A
 * non-null timer marks a running test, and both the button handler and onDestroyView check it.
 * stopDecibelTest ends recording, reads the file's duration with MediaPlayer, and inserts a
 * DecibelInfo into DecibelDBManager when getDecibelDes returns a level and the audio lasts at
 * least 500 ms.
 */
package com.ixravo.module_decibel.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.custom.NoiseTest
import com.ixravo.module_decibel.custom.getDecibelDes
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.view.ColumnarDecibel
import com.ixravo.module_decibel.view.WaveHelper
import com.ixravo.module_decibel.view.WaveViewDouble
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.toast

import kotlinx.android.synthetic.main.fragment_decibel.*

import java.io.File
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask

class DecibelFragment : BaseFragment() {
    private var noiseTest: NoiseTest? = null
    private lateinit var waveHelper: WaveHelper
    private var timer: Timer? = null
    /**
     * Resolved on first use to the application's internal files directory, where every recording
     * is written.
     */
    private val dir by lazy { dirProvider() }
    private fun dirProvider(): File = BaseConstant.application.filesDir
    private var adController: AdController? = null

    override fun getLayoutId() = R.layout.fragment_decibel
    override fun initView() {
        // waveHelper is lateinit, so onDestroy's cancel call relies on initView having run first.
        waveHelper = WaveHelper(waveView)
        // Converts 11 dp to pixels for the current display, so at density 3.0 the border is 33 px
        // wide.
        waveView.setBorder(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                11f, resources.displayMetrics
            ).toInt(), Color.parseColor("#910090FF")
        )

        activity?.apply {
            // Ad controller for the "home_page" placement, showing a banner in bannerAd; it is
            // released in onDestroy.
            adController = AdController.Builder(
                this,
                "home_page"
            )
                .setBannerContainer(this@DecibelFragment.bannerAd)
                .create()
            adController?.show()
        }
    }

    override fun initListener() {
        aboutDecibel.setOnClickListener {
            showDecibelTips()
        }

        startButton.setOnClickListener {
            // The permission is checked on every tap. When it is missing, only the dialog's
            // positive button requests it, and the tap returns without starting a test.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requireContext().apply {
                    AlertDialog.Builder(this)
                        .setMessage("为正常使用该功能请授予该应用录音权限")
                        .setPositiveButton("确定") { _, _ ->
                            requestPermissions(
                                arrayOf(Manifest.permission.RECORD_AUDIO),
                                REQUEST_CODE
                            )
                        }
                        .setNegativeButton("取消") { _, _ ->
                        }
                        .show()
                }
                return@setOnClickListener
            }
            // isSelected is the toggle state set by startDecibelTest and stopDecibelTest. A
            // leftover timer is stopped first, so two timers and two recorders never run at the
            // same time.
            if (!startButton.isSelected) {
                if (timer != null) {
                    stopDecibelTest()
                }
                // The wave animation is started once and left running between tests; only
                // onDestroy cancels it.
                if (!waveHelper.isStart) {
                    waveHelper.start()
                }
                startDecibelTest()
            } else {
                stopDecibelTest()
            }
        }
    }

    private fun showDecibelTips() {
        requireContext().let {
            // Inflated without a parent because the AlertDialog supplies the container.
            val view = LayoutInflater.from(it).inflate(R.layout.dialog_decibel_tips, null)
            val dialog = AlertDialog.Builder(it)
                .setView(view)
                .setCancelable(false)
                .show()
            // Transparent window background so only the inflated layout's own background is
            // visible.
            dialog.window?.setBackgroundDrawableResource(R.color.transparent)
            val tvKnow = view.findViewById<View>(R.id.know)
            tvKnow.setOnClickListener {
                dialog.dismiss()
            }
        }
    }

    /**
     * Always shows exactly one decimal digit in the default locale, for example 45 becomes "45.0".
     */
    private val numberFormat = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 1
        minimumFractionDigits = 1
    }
    /**
     * The initial value is a sentinel. Every assignment also updates the matching TextView while
     * the fragment is attached, except when the sentinel is assigned, so a reset leaves the
     * previous text on screen until the first real reading.
     */
    private var maxDecibel: Float = Float.MIN_VALUE
        set(value) {
            field = value
            if (isAdded) {
                if (value != Float.MIN_VALUE) {
                    requireView().findViewById<TextView>(R.id.maxDecibelValue).text =
                        numberFormat.format(value)
                }
            }
        }
    private var minDecibel: Float = Float.MAX_VALUE
        set(value) {
            field = value
            if (isAdded) {
                if (value != Float.MAX_VALUE) {
                    requireView().findViewById<TextView>(R.id.minDecibelValue).text =
                        numberFormat.format(value)
                }
            }
        }
    private var avgDecibel: Float = Float.MIN_VALUE
        set(value) {
            field = value
            if (isAdded) {
                if (value != Float.MIN_VALUE) {
                    requireView().findViewById<TextView>(R.id.averageDecibelValue).text =
                        numberFormat.format(value)
                }
            }
        }

    private fun startDecibelTest() {
        timer = Timer()
        startButton.isSelected = true
        startButton.text = "关闭测试"
        maxDecibel = Float.MIN_VALUE
        minDecibel = Float.MAX_VALUE
        avgDecibel = Float.MIN_VALUE
        // The name is the current time in milliseconds. On a clash, suffixes accumulate rather
        // than replace: "t" becomes "t(1)", then "t(1)(2)".
        var fileName = System.currentTimeMillis().toString()
        var file = File(dir, fileName)
        var index = 0
        while (file.exists()) {
            index++
            fileName = "$fileName($index)"
            file = File(dir, fileName)
        }
        // The loop only ends on a name that does not exist, so an empty file is created here
        // before recording starts.
        if (!file.exists()) {
            file.createNewFile()
        }

        noiseTest = NoiseTest(file)
        // The timer task captures this local, so it keeps polling the same recorder even if the
        // field is reassigned later.
        val noiseTest = noiseTest!!
        // If recording fails to start, stopDecibelTest cancels the new timer and resets the
        // button. The created file is left in place.
        if (!noiseTest.startRecording()) {
            stopDecibelTest()
            toast("录音失败")
            return
        }
        var readingCount = 0
        // Runs on the Timer's background thread, first after 100 ms and then every 100 ms. Null
        // and infinite readings are dropped before any UI work is posted.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                noiseTest.getDecibel()?.let {
                    Log.i(this@DecibelFragment.javaClass.simpleName, "分贝值：$it")
                    if (it != Float.NEGATIVE_INFINITY && it != Float.POSITIVE_INFINITY) {
                        // UI updates and readingCount changes happen only on the main thread. The
                        // post is skipped when the fragment has no activity.
                        activity?.runOnUiThread {
                            // the first two readings are skipped; the average runs over the rest
                            readingCount++
                            if (readingCount <= 2) {
                                return@runOnUiThread
                            }
                            requireView().findViewById<TextView>(R.id.currentDecibel)
                                ?.text = numberFormat.format(it)
                            requireView().findViewById<ColumnarDecibel>(R.id.decibelAnimation)
                                ?.addDecibel(it)
                            // Assigning through the setters also refreshes the min and max labels.
                            if (it < minDecibel) {
                                minDecibel = it
                            }
                            if (it > maxDecibel) {
                                maxDecibel = it
                            }
                            // Running mean over the readings after the first two. At
                            // readingCount = 3 the old value is multiplied by 0, so the sentinel
                            // drops out and the mean equals the reading; at readingCount = 4 it is
                            // (a + r) / 2.
                            avgDecibel = (avgDecibel * (readingCount - 3) + it) / (readingCount - 2)
                        }
                    }
                }
            }
        }, 100, 100)
    }

    private fun stopDecibelTest() {
        // The timer is cancelled before the recording stops, so no further polls hit a stopped
        // recorder. Setting it to null marks that no test is running.
        timer?.cancel()
        timer = null
        noiseTest?.stopRecording()
        startButton.isSelected = false
        startButton.text = "开始测试"

        // A record is written only if getDecibelDes gives a level for the average.
        noiseTest?.file?.apply {
            val level: String? = getDecibelDes(avgDecibel)
            // This test's figures, kept before a new test resets the fields ahead of onPrepared.
            val min = minDecibel
            val max = maxDecibel
            val avg = avgDecibel

            level?.let {
                // This player is used only to read the file's duration. It is released on the
                // error path, the prepared path and the exception path.
                val mediaplayer = MediaPlayer()

                try {
                    mediaplayer.setDataSource(absolutePath)
                    mediaplayer.prepareAsync()
                    mediaplayer.setOnErrorListener { mp, _, _ ->
                        mp.release()
                        true
                    }
                    mediaplayer.setOnPreparedListener {
                        val duration = it.duration
                        it.release()
                        // Recordings shorter than 500 ms are not stored, but their files stay on
                        // disk.
                        if (duration < 500) {
                            return@setOnPreparedListener
                        }
                        // The start time is computed back from now, so a 10000 ms recording is
                        // stamped 10000 ms before insertion. The label number is itemCount + 1, so
                        // with 4 stored items the suffix is 5.
                        DecibelDBManager.instance.insert(
                            DecibelInfo(
                                min,
                                max,
                                avg,
                                absolutePath,
                                level,
                                "备注${DecibelDBManager.instance.itemCount + 1}",
                                System.currentTimeMillis() - duration,
                                duration
                            )
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    mediaplayer.release()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) {
            // On API 23 and above, the settings dialog appears only if the permission is still
            // denied and the system advises against showing a rationale, which is the point where
            // requestPermissions no longer shows a prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                    && !requireActivity().shouldShowRequestPermissionRationale(
                        Manifest.permission.RECORD_AUDIO
                    )
                ) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("请求授权")
                        .setMessage("需要前往设置中打开麦克风权限，是否前往打开？")
                        .setPositiveButton("是") { _, _ ->
                            //跳向系统设置页
                            Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
                                // The "package:" URI opens this app's own details page in system
                                // settings.
                                data = Uri.parse("package:" + requireContext().packageName)
                                startActivity(this)
                            }
                        }
                        .setNegativeButton("否") { _, _ ->
                        }
                        .show()
                }
            }
        }
    }

    companion object {
        /**
         * Ties the request made from the start button to the check in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE = 525
    }

    override fun onDestroyView() {
        // Must run before super because it touches startButton, which belongs to the view being
        // destroyed. A test already stopped has timer == null, so it is not stored a second time.
        if (timer != null) {
            stopDecibelTest()
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // These run at fragment destruction, after the view is gone, and release the wave
        // animation and the ad controller.
        waveHelper.cancel()
        adController?.destroy()
        super.onDestroy()
    }
}
