/*
 * Draws two filled sine waves clipped to a circle, and a ring border around them. Each
 * waveShiftRatio change redraws. onDraw clips to the circle inside the border, draws the back wave
 * a quarter period ahead and the front wave over it, then draws the ring outside the clip.
 */
package com.ixravo.module_decibel.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Two sine waves inside a round border; waveShiftRatio (0..1) moves them sideways.
 */
class WaveViewDouble @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    var waveShiftRatio = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val frontPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#880090FF") }
    private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#440090FF") }
    private val path = Path()

    fun setBorder(width: Int, color: Int) {
        borderPaint.strokeWidth = width.toFloat()
        borderPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = min(width, height) / 2f
        // Before layout the view has no size, so nothing is drawn.
        if (radius <= 0) return
        // With a 200×300 view and a 4 px stroke, radius is 100 and the clip radius is 96. The ring
        // is stroked at radius 98, so it covers 96 to 100.
        val inner = radius - borderPaint.strokeWidth
        canvas.save()
        path.reset()
        path.addCircle(width / 2f, height / 2f, inner, Path.Direction.CW)
        // The clip is already applied, so drawWave can reuse and reset the same path.
        canvas.clipPath(path)
        // A shift of 0.25 is a quarter wavelength, because one period spans the width.
        drawWave(canvas, backPaint, waveShiftRatio + 0.25f)
        drawWave(canvas, frontPaint, waveShiftRatio)
        canvas.restore()
        canvas.drawCircle(width / 2f, height / 2f, radius - borderPaint.strokeWidth / 2, borderPaint)
    }

    private fun drawWave(canvas: Canvas, paint: Paint, shift: Float) {
        path.reset()
        // Starts bottom-left, follows the sine across, then drops to bottom-right and closes, so
        // the area below the wave is filled.
        path.moveTo(0f, height.toFloat())
        // The wave swings 5% of the height above and below the middle line.
        val amplitude = height * 0.05f
        for (x in 0..width) {
            // Exactly one period spans the width, so shifts of 0 and 1 look the same and the
            // looping animator shows no jump.
            val angle = 2 * PI * (x.toFloat() / width + shift)
            path.lineTo(x.toFloat(), height / 2f + amplitude * sin(angle).toFloat())
        }
        path.lineTo(width.toFloat(), height.toFloat())
        path.close()
        canvas.drawPath(path, paint)
    }
}
