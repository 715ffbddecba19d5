/*
 * A transparent overlay that strokes a closed green outline through four corner points. setPoints
 * replaces the whole map and requests a redraw, and each onDraw rebuilds one shared path from the
 * current map, so the outline always shows the last points set.
 */
package de.telvedex.cameralibrary.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

/**
 * Draws the outline of the detected document quad (debug mode).
 */
class PolygonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Starts empty, so nothing is outlined until setPoints supplies keys 0 to 3.
     */
    private var points: Map<Int, PointF> = emptyMap()
    /**
     * Reused for every draw instead of allocated in onDraw; it is reset before each rebuild so
     * earlier outlines do not pile up.
     */
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    /**
     * Sets the four corners (0 = top-left, 1 = top-right, 2 = bottom-left, 3 = bottom-right).
     */
    fun setPoints(points: Map<Int, PointF>) {
        this.points = points
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // If any of the four keys is missing, drawing stops here and only the base view content
        // shows.
        val tl = points[0] ?: return
        val tr = points[1] ?: return
        val bl = points[2] ?: return
        val br = points[3] ?: return
        // Outline TL -> TR -> BR -> BL -> TL
        path.reset()
        path.moveTo(tl.x, tl.y)
        path.lineTo(tr.x, tr.y)
        path.lineTo(br.x, br.y)
        path.lineTo(bl.x, bl.y)
        path.close()
        canvas.drawPath(path, paint)
    }
}
