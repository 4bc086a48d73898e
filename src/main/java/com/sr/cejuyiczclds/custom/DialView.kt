package com.sr.cejuyiczclds.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A decibel dial from 0 to 135 dB over a 270° arc; setDegree turns the needle to a level.
 */
class DialView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * The level the needle points at, in dB.
     */
    var degree = 0
        private set

    private val scalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        strokeWidth = 3f
        textSize = 28f
        textAlign = Paint.Align.CENTER
    }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        strokeWidth = 6f
    }

    fun setDegree(decibel: Int) {
        degree = decibel.coerceIn(0, MAX)
        invalidate()
    }

    private fun angleOf(decibel: Int) = Math.toRadians(135.0 + 270.0 * decibel / MAX)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy) * 0.9f
        for (db in 0..MAX step 5) {
            val a = angleOf(db)
            val inner = if (db % 15 == 0) r * 0.82f else r * 0.9f
            canvas.drawLine(cx + inner * cos(a).toFloat(), cy + inner * sin(a).toFloat(),
                cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat(), scalePaint)
            if (db % 15 == 0) {
                canvas.drawText("$db", cx + r * 0.68f * cos(a).toFloat(), cy + r * 0.68f * sin(a).toFloat(), scalePaint)
            }
        }
        val a = angleOf(degree)
        canvas.drawLine(cx, cy, cx + r * 0.8f * cos(a).toFloat(), cy + r * 0.8f * sin(a).toFloat(), needlePaint)
    }

    companion object {
        private const val MAX = 135
    }
}
