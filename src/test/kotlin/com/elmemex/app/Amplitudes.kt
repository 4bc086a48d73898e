package com.elmemex.app

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The microphone: each reading of the recorder's peak amplitude takes the next queued level;
 * with none queued it reads the steady level (silence, 0, unless set).
 */
@Implements(MediaRecorder::class)
class Amplitudes : ShadowMediaRecorder() {
    @Implementation
    protected fun getMaxAmplitude(): Int = levels.poll() ?: steady

    companion object {
        val levels = ConcurrentLinkedQueue<Int>()

        @Volatile
        var steady = 0

        /**
         * Queues the levels and waits until the app has read them all and shown them.
         */
        fun hear(vararg amplitudes: Int) {
            levels.addAll(amplitudes.toList())
            while (levels.isNotEmpty()) Thread.sleep(20)
            Thread.sleep(250)
            TestScreens.idle()
        }
    }
}
