package com.sr.cejuyiczclds.custom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A half-circle protractor centred on the bottom edge with two arms; a drag moves the arm nearer
 * to the finger, and onAngleChanged gets the angle between the arms in degrees.
 */
class ProtractorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val arms = floatArrayOf(0f, 90f)
    var onAngleChanged: ((Float) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.YELLOW
        strokeWidth = 4f
        style = Paint.Style.STROKE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val degree = Math.toDegrees(atan2((height - event.y).toDouble(), (event.x - width / 2f).toDouble()))
            .toFloat().coerceIn(0f, 180f)
        val arm = if (abs(arms[0] - degree) <= abs(arms[1] - degree)) 0 else 1
        arms[arm] = degree
        onAngleChanged?.invoke(abs(arms[0] - arms[1]))
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height.toFloat()
        val r = min(cx, cy)
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 180f, 180f, false, paint)
        for (degree in 0..180 step 10) {
            val a = Math.toRadians(degree.toDouble())
            val inner = if (degree % 30 == 0) r * 0.9f else r * 0.95f
            canvas.drawLine(cx + inner * cos(a).toFloat(), cy - inner * sin(a).toFloat(),
                cx + r * cos(a).toFloat(), cy - r * sin(a).toFloat(), paint)
        }
        arms.forEach {
            val a = Math.toRadians(it.toDouble())
            canvas.drawLine(cx, cy, cx + r * cos(a).toFloat(), cy - r * sin(a).toFloat(), paint)
        }
    }
}
