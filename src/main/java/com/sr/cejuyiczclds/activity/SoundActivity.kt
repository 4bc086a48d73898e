/*
 * Displays a live sound level from the microphone as text and on a dial, with an ad shown in the
 * layout. initView prepares an empty cache file and the recorder only when the external cache
 * directory exists. onResume starts recording and launches a background loop that, about every 100
 * ms, turns the recorder's peak amplitude into a decibel figure and posts it to the UI thread.
 * onPause stops the loop and the recording and deletes the file, so each resume starts a fresh
 * recording that the next pause ends. The sampling flag and the loop job are the state shared
 * between these callbacks and the loop.
 */
package com.sr.cejuyiczclds.activity

import android.util.Log
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.custom.Decibel
import com.sr.cejuyiczclds.custom.MyRecorder
import java.io.File
import kotlin.math.log10
import kotlinx.android.synthetic.main.activity_sound_cjy.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SoundActivity : BaseActivity() {
    private var recorder: MyRecorder? = null
    private var sampling = true
    /**
     * Job of the current sampling loop; it is replaced on each successful onResume and cancelled
     * in onPause.
     */
    private var loop: Job? = null

    private var adController: AdController? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_sound_cjy
    }

    override fun initView() {
        //缓存地址获取成功
        externalCacheDir?.let {
            if (it.exists()) {
                setContentText(R.string.decibelMeter)
                // Deleting and then creating the file gives each start of the screen an empty
                // temp.amr at a fixed path, which MyRecorder writes to and later deletes.
                val file = File(it, "temp.amr")
                if (file.exists())
                    file.delete()
                file.createNewFile()
                // recorder is only assigned when externalCacheDir exists; without it onResume,
                // onPause and onDestroy skip it.
                recorder = MyRecorder(file)
                adController = AdController.Builder(this, "decibel_meter").setContainer(frameLayout)
                    .setBannerContainer(bannerAd).create()
                adController?.show()
            }
        }
    }

    override fun isActionBar() = true

    override fun initListener() {

    }

    override fun onDestroy() {
        adController?.destroy()
        recorder?.deleteRecordingFile()
        super.onDestroy()
    }

    override fun onPause() {
        // The sampling loop checks sampling and its cancelled job before each reading, so it ends
        // within about one 100 ms sleep, even when onResume sets sampling again before that.
        sampling = false
        loop?.cancel()
        //暂停录制，删除录制文件
        recorder?.deleteRecordingFile()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Log.e(javaClass.simpleName, "onResume")
        // Returns early when initView found no cache directory, so nothing is recorded or shown.
        val recorder = recorder ?: return
        //开始录制，开启分贝显示线程
        if (recorder.startRecording()) {
            Log.e(javaClass.simpleName, "startRecording")
            // Set before launching the loop so sampling cleared by an earlier onPause does not end
            // it at once.
            sampling = true
            try {
                //分贝显示线程
                loop = GlobalScope.launch {
                    while (sampling && isActive) {
                        val maxAmplitude = recorder.getMaxAmplitude()
                        // Converts peak amplitude to decibels as 20·log10(amplitude): 1000 gives
                        // 60, and 5, which MyRecorder returns when it cannot read, gives 13. Zero
                        // maps straight to 0 because log10(0) is negative infinity.
                        val decibel = if (maxAmplitude != 0)
                            (20 * log10(maxAmplitude.toDouble())).toInt()
                        else
                            0
                        //如果抓取到负数，基本上是处于录音暂停的状态
                        if (decibel >= 0 && decibel <= 135) {
                            // Readings outside 0 to 135 are skipped, which leaves the last shown
                            // value in place.
                            Decibel.dbCount = decibel.toDouble()
                            // View updates must run on the main thread, so the value is posted
                            // there; the block reads Decibel.dbCount back rather than the local
                            // decibel.
                            runOnUiThread {
                                // 更新显示分贝的文本框
                                val description = getString(R.string.decibel)
                                // Fills the decibel string resource's format with the whole-number
                                // value.
                                val db = String.format(description, Decibel.dbCount.toInt().toString())
                                dbTv.text = db

                                // 更新表盘的动画
                                dbView3.setDegree(Decibel.dbCount.toInt())
                            }
                        }
                        // An interrupt during the sleep is swallowed, and the loop just rechecks
                        // its condition.
                        try {
                            Thread.sleep(100)
                        } catch (e: InterruptedException) {
                        }

                    }
                }
            } catch (e: Exception) {
            }
        }
    }


}
