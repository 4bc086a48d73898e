/*
 * Runs waveShiftRatio of a WaveViewDouble from 0 to 1 each second, linearly and without end, until
 * cancel. isStart follows the animator's started state.
 */
package com.ixravo.module_decibel.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator

/**
 * Moves the waves of a WaveViewDouble while started.
 */
class WaveHelper(waveView: WaveViewDouble) {
    /**
     * ObjectAnimator finds the setter from the name "waveShiftRatio", so it must match
     * WaveViewDouble's property.
     */
    private val animator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f).apply {
        repeatCount = ValueAnimator.INFINITE
        duration = 1000
        interpolator = LinearInterpolator()
    }

    val isStart: Boolean
        get() = animator.isStarted

    fun start() {
        animator.start()
    }

    fun cancel() {
        animator.cancel()
    }
}
