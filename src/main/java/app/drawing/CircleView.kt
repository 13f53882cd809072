package app.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

// Preview of the stroke: one filled circle at the centre of the view.
class CircleView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    // Starts at the width seek bar's start value.
    private var circleRadius = 10f

    fun setCircleRadius(radius: Float) {
        circleRadius = radius
        invalidate()
    }

    // Changes the colour and keeps the opacity.
    fun setColor(color: Int) {
        val opacity = paint.alpha
        paint.color = color
        paint.alpha = opacity
        invalidate()
    }

    fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(width / 2f, height / 2f, circleRadius, paint)
    }

}
