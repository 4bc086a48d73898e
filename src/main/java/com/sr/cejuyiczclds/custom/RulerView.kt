package com.sr.cejuyiczclds.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A ruler at true scale down the left edge: a tick every millimetre, longer every 5 mm, and a
 * centimetre number every 10 mm, spaced by the display's vertical dpi.
 */
class RulerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = 2f
        textSize = 36f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pxPerMm = resources.displayMetrics.ydpi / 25.4f
        var mm = 0
        while (mm * pxPerMm <= height) {
            val y = mm * pxPerMm
            val length = when {
                mm % 10 == 0 -> width * 0.3f
                mm % 5 == 0 -> width * 0.2f
                else -> width * 0.1f
            }
            canvas.drawLine(0f, y, length, y, paint)
            if (mm % 10 == 0) canvas.drawText("${mm / 10}", length + 8, y + paint.textSize / 2, paint)
            mm++
        }
    }
}
