package app.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

// The canvas: finger strokes drawn over the view's background, with an eraser, undo and redo.
class DrawView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    // Each stroke keeps the paint that was current when it began.
    private val strokes = ArrayList<Pair<Path, Paint>>()
    private val undoneStrokes = ArrayList<Pair<Path, Paint>>()

    // Start values match the layout's seek bars.
    private var strokeColor = Color.BLACK
    private var strokeAlpha = 255
    private var strokeWidth = 10f
    private var eraser = false

    fun setColor(color: Int) { strokeColor = color }
    fun setAlpha(alpha: Int) { strokeAlpha = alpha }
    fun setStrokeWidth(width: Float) { strokeWidth = width }

    // Switches between pen and eraser.
    fun toggle() {
        eraser = !eraser
    }

    fun isToggled(): Boolean = eraser

    // Clears the drawing.
    fun handleToggleLongClick() {
        strokes.clear()
        undoneStrokes.clear()
        invalidate()
    }

    // Undo: takes back the last stroke.
    fun primaryAction() {
        if (strokes.isNotEmpty()) {
            undoneStrokes.add(strokes.removeAt(strokes.size - 1))
            invalidate()
        }
    }

    // Redo: puts back the last stroke taken back.
    fun secondaryAction() {
        if (undoneStrokes.isNotEmpty()) {
            strokes.add(undoneStrokes.removeAt(undoneStrokes.size - 1))
            invalidate()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    color = strokeColor
                    alpha = strokeAlpha
                    strokeWidth = this@DrawView.strokeWidth
                    if (eraser) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
                strokes.add(Pair(Path().apply { moveTo(event.x, event.y) }, paint))
                // A new stroke drops what could be put back.
                undoneStrokes.clear()
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.last().first.lineTo(event.x, event.y)
            else -> return false
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // The strokes go to a layer of their own, so the eraser clears them and not the background.
        val layer = canvas.saveLayer(null, null)
        for ((path, paint) in strokes) canvas.drawPath(path, paint)
        canvas.restoreToCount(layer)
    }

}
