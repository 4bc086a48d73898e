/*
 * Wraps MediaRecorder to record microphone audio as AMR-NB in 3GP to a given file and to report
 * its peak amplitude. startRecording builds and starts a new recorder on each call, and
 * stopRecording stops and releases it. deleteRecordingFile stops before removing the file, and
 * isRecording tracks whether a stop is still due.
 */
package com.sr.cejuyiczclds.custom

import android.media.MediaRecorder
import android.util.Log
import java.io.File

class MyRecorder(private val file: File) {

    private var mediaRecorder: MediaRecorder? = null
    private val recordingFile by lazy {
        file.absolutePath
    }
    private var isRecording = false

    /**
     * A missing recorder or a failed read yields 5 instead of throwing, which 20·log10 turns into
     * 13 dB for the caller.
     */
    fun getMaxAmplitude(): Int {
        try {
            if (mediaRecorder == null) {
                return 5
            }
            return mediaRecorder?.maxAmplitude ?: 5
        } catch (e: Exception) {
        }
        return 5
    }

    //启动录音，失败时返回false
    @Suppress("DEPRECATION")
    fun startRecording(): Boolean {
        try {
            // A fresh instance is made on every call, so a restart after stopRecording's release
            // writes again to the same path.
            mediaRecorder = MediaRecorder()
            // 设置录音源为麦克风
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            // 设置录制完成后的封装格式，THREE_GPP为3gp
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            // 设置音频编码
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

            // 设置录音文件输出的路径
            mediaRecorder?.setOutputFile(recordingFile)
            // 准备、开始
            mediaRecorder?.prepare()
            mediaRecorder?.start()
            isRecording = true
            Log.e("录音", "开始录音")
            return true
        } catch (e: Exception) {
            // On failure the half-set-up recorder is reset and released, and false tells the
            // caller not to start sampling.
            mediaRecorder?.reset()
            mediaRecorder?.release()
            isRecording = false
            e.printStackTrace()
            return false
        }
    }

    //停止录音
    fun stopRecording() {
        if (mediaRecorder != null) {
            try {
                if (isRecording) {
                    Log.e("录音", "停止录音")
                    try {
                        // release runs in finally even if stop throws; that exception then reaches
                        // the outer catch, and isRecording is cleared either way.
                        mediaRecorder?.stop()
                    } finally {
                        mediaRecorder?.release()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isRecording = false
        }
    }


    fun deleteRecordingFile() {
        Log.e("录音", "删除录音")
        // Stopping first ends writes to the file; a second call finds isRecording false, skips the
        // stop and only repeats the delete.
        stopRecording()
        file.delete()
    }
}
