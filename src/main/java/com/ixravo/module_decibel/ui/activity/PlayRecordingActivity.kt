/*
 * Plays back one saved recording passed in the launching intent, showing its length, average
 * decibel value and remark, and hosts the page's ads. initView starts loading the file
 * asynchronously, and onPrepared sets isPrepared, which gates the play button. Playing starts the
 * player plus a one-second Timer that pushes progress and elapsed time to the UI thread. Pause,
 * completion and destroy each cancel that timer, and completion also snaps the display to the end
 * and deselects the button.
 */
package com.ixravo.module_decibel.ui.activity

import android.media.MediaPlayer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.toast
import java.io.IOException
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask

class PlayRecordingActivity : BaseActivity(), MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    var mediaPlayer = MediaPlayer()
    /**
     * Pads to two integer digits, so minute 2 prints as "02"; the same formatter shows the average
     * decibel, so 42.37 prints as "42.4".
     */
    val numberFormat: NumberFormat = NumberFormat.getInstance().apply {
        minimumIntegerDigits = 2
        maximumFractionDigits = 1
    }
    private var timer: Timer? = null
    private var isPrepared = false
    private var adController: AdController? = null
    private var decibelInfo: DecibelInfo? = null

    override fun getLayoutId() = R.layout.activity_play_recording

    override fun initView() {
        setContentText("播放录音")
        // Without a valid extra the method returns early: no file is loaded, listeners stay unset
        // and no ad is shown.
        val info = intent?.getSerializableExtra(DECIBEL_INFO) as? DecibelInfo
        info ?: return
        // Same rounding as the playback label below, so the end time and the final elapsed time
        // agree.
        val time = (info.duration + 500) / 1000
        val second = time % 60
        val minute = time / 60
        findViewById<TextView>(R.id.playEnd).text =
            "${numberFormat.format(minute)}:${numberFormat.format(second)}"
        // A missing or unreadable file leaves isPrepared false, so the play button only toasts.
        try {
            mediaPlayer.setDataSource(info.filePath)
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            toast(this, "加载失败")
        }
        findViewById<TextView>(R.id.decibelValue).text = numberFormat.format(info.avgDecibel)
        findViewById<TextView>(R.id.remarks).text = info.remark
        decibelInfo = info
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnErrorListener(this)
        // The seek bar only shows progress; user touches are swallowed
        findViewById<SeekBar>(R.id.seekBar).setOnTouchListener { _, _ ->
            return@setOnTouchListener true
        }
        // Built for this page's ad slot and released in onDestroy.
        adController = AdController.Builder(this, "playback_recording_page")
            .setContainer(findViewById<FrameLayout>(R.id.frameLayoutAd))
            .setBannerContainer(findViewById<FrameLayout>(R.id.bannerAd))
            .create()
        adController?.show()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.playButton).setOnClickListener {
            if (!isPrepared) {
                toast(this, "播放失败")
            } else {
                // The button's selected state doubles as the playing flag; onCompletion clears it
                // so the next tap plays again.
                if (it.isSelected) {
                    pause()
                    it.isSelected = false
                } else {
                    play()
                    it.isSelected = true
                }
            }
        }
    }

    private fun play() {
        mediaPlayer.start()
        // The task runs on the Timer's own thread, fires at once and then every 1000 ms, so view
        // updates are posted with runOnUiThread.
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        try {
                            // Progress is a percentage, for example 30000 of 120000 ms gives 25;
                            // any exception from the player or views is printed and that tick is
                            // skipped.
                            findViewById<SeekBar>(R.id.seekBar).progress =
                                (mediaPlayer.currentPosition.toFloat() / mediaPlayer.duration * 100).toInt()
                            // Adding 500 before integer division rounds to the nearest second, so
                            // 125400 ms gives 125 s, shown as 02:05.
                            val time =
                                (mediaPlayer.currentPosition + 500) / 1000
                            val second = time % 60
                            val minute = time / 60
                            findViewById<TextView>(R.id.played).text =
                                "${numberFormat.format(minute)}:${numberFormat.format(second)}"
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }, 0, 1000)
        }
    }

    private fun pause() {
        // Cancelling first stops further ticks from changing the labels after the pause.
        timer?.cancel()
        timer = null
        mediaPlayer.pause()
    }

    override fun onDestroy() {
        timer?.cancel()
        timer = null
        // Only a prepared player may be stopped; after an error it is already released.
        if (isPrepared) mediaPlayer.stop()
        mediaPlayer.release()
        adController?.destroy()
        super.onDestroy()
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Returning false reports the error as unhandled, which makes MediaPlayer also call
        // onCompletion.
        mp?.reset()
        mp?.release()
        isPrepared = false
        toast(this, "加载失败")
        return false
    }

    override fun onCompletion(mp: MediaPlayer?) {
        timer?.cancel()
        timer = null
        // Copying the end label makes the display show the full length even if the last tick
        // rounded lower.
        findViewById<TextView>(R.id.played).text = findViewById<TextView>(R.id.playEnd).text
        findViewById<SeekBar>(R.id.seekBar).progress = 100
        findViewById<ImageView>(R.id.playButton).isSelected = false
    }

    override fun onPrepared(mp: MediaPlayer?) {
        isPrepared = true
    }

    override fun isActionBar() = true

    companion object {
        const val DECIBEL_INFO = "decibel_info"
    }

}
