/*
 * Keeps the latest 40 readings in a deque. addDecibel appends, drops the oldest and redraws.
 * onDraw gives each bar a fortieth of the width and lines the newest bar up with the right edge.
 */
package com.ixravo.module_decibel.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Bars of the latest readings, newest on the right; a bar's height is its level out of 120 dB.
 */
class ColumnarDecibel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val levels = ArrayDeque<Float>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF0090FF") }

    fun addDecibel(decibel: Float) {
        levels.addLast(decibel)
        if (levels.size > MAX_BARS) levels.removeFirst()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val barWidth = width.toFloat() / MAX_BARS
        levels.forEachIndexed { i, level ->
            val left = width - (levels.size - i) * barWidth
            // Clamped to 0..120. On a height of 200, a level of 60 gives top = 200 × (1 - 0.5) =
            // 100.
            val top = height * (1 - level.coerceIn(0f, MAX_DECIBEL) / MAX_DECIBEL)
            // Inset by 1 px on each side to leave a gap between bars.
            canvas.drawRect(left + 1, top, left + barWidth - 1, height.toFloat(), paint)
        }
    }

    companion object {
        private const val MAX_BARS = 40
        private const val MAX_DECIBEL = 120f
    }
}
