/*
 * Records microphone audio into the given file and turns the recorder's peak amplitude into a
 * decibel figure. startRecording builds, prepares and starts a MediaRecorder and keeps it in a
 * field. getDecibel reads from that recorder, and stopRecording stops and releases it, then clears
 * the field. Calls must come in the order start, getDecibel as often as needed, then stop;
 * getDecibel gives null before a start or after a stop.
 */
package com.ixravo.module_decibel.custom

import android.media.MediaRecorder
import android.util.Log

import java.io.File

import kotlin.math.log10

class NoiseTest(val file:File) {

    //录音输出文件路径
    private val recordingFile: String by lazy {
        file.absolutePath
    }
    //音频录制类
    private var mediaRecorder: MediaRecorder? = null


    /**
     * 获取分贝
     */
    fun getDecibel() = try {
        mediaRecorder?.let{
            // maxAmplitude gives the peak since the previous call, so 1000 yields 60 and 0 yields
            // negative infinity, which getDecibelDes maps to null.
            20 * log10(it.maxAmplitude.toDouble()).toFloat()
        }
    } catch (e: IllegalStateException) {
        e.printStackTrace()
        null
    }

    /**
     * 开始录音
     * @return Boolean
     */
    fun startRecording() = try {
        val realTimeMediaRecorder = MediaRecorder()
        mediaRecorder = realTimeMediaRecorder
        // MediaRecorder requires this order of source, format, encoder, file, prepare and start;
        // otherwise it throws, and the catch below handles that.
        realTimeMediaRecorder.apply {
            //从麦克风源进行录音
            setAudioSource(MediaRecorder.AudioSource.MIC)
            //设置输出格式
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            //设置编码格式
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            //设置输出文件
            setOutputFile(recordingFile)
            prepare()
            start()
        }
        Log.e("录音", "开始录音")
        true
    } catch (e: Exception) {
        // The field is set before prepare, so here it holds the recorder that failed, which is
        // released.
        mediaRecorder?.apply {
            reset()
            release()
        }
        mediaRecorder = null
        e.printStackTrace()
        false
    }

    /**
     * 停止分贝计
     */
    fun stopRecording() {
        mediaRecorder?.apply {
            Log.e("录音", "停止录音")
            try {
                // stop can throw if no valid audio was captured; it is caught so release still
                // runs.
                stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            release()
            // Clearing the field makes later getDecibel calls return null and a second
            // stopRecording do nothing.
            mediaRecorder = null
        }
    }
}
