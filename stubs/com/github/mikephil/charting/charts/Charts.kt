/*
 * Stand-in for the charting library's chart views (com.github.mikephil.charting), which no registry
 * here serves: plain Views that keep their data and draw each entry once, as a bar or a point, with
 * the text of the data set's value formatter and the labels of the x-axis value formatter. They do
 * not animate or take touches.
 */
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

abstract class Chart<D : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var data: D? = null
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    protected val viewPortHandler = ViewPortHandler()
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val density = resources.displayMetrics.density
    private var extraTop = 0f
    private var extraBottom = 0f

    /**
     * Touch is ignored here, whereas MPAndroidChart's setTouchEnabled turns gestures such as
     * highlighting and dragging on or off.
     */
    fun setTouchEnabled(enabled: Boolean) {}
    fun setExtraTopOffset(offset: Float) { extraTop = offset }
    fun setExtraBottomOffset(offset: Float) { extraBottom = offset }
    /**
     * Both animate calls only redraw the final state here; in MPAndroidChart they animate the
     * values in over the given milliseconds with the given easing.
     */
    fun animateY(durationMillis: Int) = invalidate()
    fun animateXY(durationMillisX: Int, durationMillisY: Int, easingX: Easing.EasingOption, easingY: Easing.EasingOption) =
        invalidate()

    /** The text drawn at an entry: its data set's formatter's, or the number. */
    fun valueText(set: DataSet<*>, entry: Entry, dataSetIndex: Int) =
        set.valueFormatter?.getFormattedValue(entry.y, entry, dataSetIndex, viewPortHandler) ?: entry.y.toString()

    protected fun contentArea(bottomSpace: Float): RectF {
        val inset = 8 * density
        viewPortHandler.contentRect.set(
            paddingLeft + inset, paddingTop + inset + extraTop * density,
            width - paddingRight - inset, height - paddingBottom - inset - bottomSpace - extraBottom * density
        )
        return viewPortHandler.contentRect
    }

    protected fun text(canvas: Canvas, text: String, x: Float, y: Float, size: Float, color: Int, align: Paint.Align) {
        paint.style = Paint.Style.FILL
        paint.textSize = size * density
        paint.color = color
        paint.textAlign = align
        canvas.drawText(text, x, y, paint)
    }

    override fun onDraw(canvas: Canvas) {
        data?.let { drawData(canvas, it) }
    }

    protected abstract fun drawData(canvas: Canvas, data: D)
}

open class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Chart<BarData>(context, attrs) {
    val axisLeft = YAxis()
    val axisRight = YAxis()
    protected var valuesAboveBar = true

    /**
     * These five setters ignore their argument here, whereas in MPAndroidChart they switch bar
     * shadows, pinch zoom, the grid background, fitting bars to the x range and scaling.
     */
    fun setDrawBarShadow(enabled: Boolean) {}
    fun setDrawValueAboveBar(enabled: Boolean) { valuesAboveBar = enabled }
    fun setPinchZoom(enabled: Boolean) {}
    fun setDrawGridBackground(enabled: Boolean) {}
    fun setFitBars(enabled: Boolean) {}
    fun setScaleEnabled(enabled: Boolean) {}

    /** Each bar with its data set and that set's index. */
    protected fun bars(data: BarData) =
        data.dataSets.flatMapIndexed { index, set -> set.entries.map { Triple(index, set, it) } }

    /** The top of the value scale: the axis maximum when set, else the largest value plus the top space. */
    protected fun scaleMax(data: BarData): Float {
        if (axisLeft.hasAxisMaximum) return axisLeft.axisMaximum
        val max = bars(data).maxOfOrNull { it.third.y } ?: 0f
        return if (max > 0f) max * (1 + axisLeft.spaceTop / 100f) else 1f
    }

    protected fun color(set: BarDataSet, entry: BarEntry) = set.getColor(set.entries.indexOf(entry))

    override fun drawData(canvas: Canvas, data: BarData) {
        val bars = bars(data)
        if (bars.isEmpty()) return
        val area = contentArea(xAxis.textSize * density * 1.6f)
        val minX = bars.minOf { it.third.x }
        val slot = area.width() / (bars.maxOf { it.third.x } - minX + 1)
        val min = axisLeft.axisMinimum
        val range = scaleMax(data) - min
        for ((index, set, entry) in bars) {
            val centre = area.left + (entry.x - minX + 0.5f) * slot
            val top = area.bottom - (entry.y - min) / range * area.height()
            paint.color = color(set, entry)
            canvas.drawRect(centre - data.barWidth * slot / 2, top, centre + data.barWidth * slot / 2, area.bottom, paint)
            if (data.drawValues) {
                text(canvas, valueText(set, entry, index), centre, top - 4 * density, data.valueTextSize, data.valueTextColor, Paint.Align.CENTER)
            }
            if (xAxis.drawLabels) {
                text(canvas, xAxis.label(entry.x), centre, area.bottom + xAxis.textSize * density * 1.3f, xAxis.textSize, xAxis.textColor, Paint.Align.CENTER)
            }
        }
    }
}

class HorizontalBarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarChart(context, attrs) {

    /** One row per x position, the highest x at the top, its label on the left and its value at the bar's end. */
    override fun drawData(canvas: Canvas, data: BarData) {
        val bars = bars(data)
        if (bars.isEmpty()) return
        val area = contentArea(0f)
        paint.textSize = xAxis.textSize * density
        val labelWidth = if (xAxis.drawLabels) bars.maxOf { paint.measureText(xAxis.label(it.third.x)) } + 8 * density else 0f
        paint.textSize = data.valueTextSize * density
        val valueWidth = paint.measureText("000.0%") + 4 * density
        val maxX = bars.maxOf { it.third.x }
        val row = area.height() / (maxX - bars.minOf { it.third.x } + 1)
        val min = axisLeft.axisMinimum
        val barArea = area.width() - labelWidth - valueWidth
        for ((index, set, entry) in bars) {
            val middle = area.top + (maxX - entry.x + 0.5f) * row
            val left = area.left + labelWidth
            val right = left + (entry.y - min) / (scaleMax(data) - min) * barArea
            paint.color = color(set, entry)
            canvas.drawRect(left, middle - data.barWidth * row / 2, right, middle + data.barWidth * row / 2, paint)
            val baseline = middle + paint.textSize / 3
            if (xAxis.drawLabels) {
                text(canvas, xAxis.label(entry.x), area.left, baseline, xAxis.textSize, xAxis.textColor, Paint.Align.LEFT)
            }
            if (data.drawValues) {
                text(canvas, valueText(set, entry, index), right + 4 * density, baseline, data.valueTextSize, data.valueTextColor, Paint.Align.LEFT)
            }
        }
    }
}

class RadarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Chart<RadarData>(context, attrs) {
    val yAxis = YAxis()
    var webLineWidth = 2.5f
    var webColor = 0xFF7A7A7A.toInt()
    var webLineWidthInner = 1.5f
    var webColorInner = 0xFF7A7A7A.toInt()
    var webAlpha = 150

    override fun drawData(canvas: Canvas, data: RadarData) {
        val count = data.dataSets.maxOfOrNull { it.entries.size } ?: 0
        if (count < 3) return
        val area = contentArea(0f)
        val legendHeight = if (legend.isEnabled) legend.textSize * density * 2 else 0f
        val cx = area.centerX()
        val cy = area.centerY() + legendHeight / 2
        val radius = min(area.width(), area.height() - legendHeight) / 2 - xAxis.textSize * density * 2
        val max = if (yAxis.hasAxisMaximum) yAxis.axisMaximum
        else data.dataSets.flatMap { it.entries }.maxOf { it.y }.coerceAtLeast(1f)
        fun point(index: Int, fraction: Float): Pair<Float, Float> {
            val angle = Math.toRadians(-90.0 + 360.0 * index / count)
            return Pair(cx + (radius * fraction * cos(angle)).toFloat(), cy + (radius * fraction * sin(angle)).toFloat())
        }
        paint.style = Paint.Style.STROKE
        for (ring in 1..5) {
            paint.color = webColorInner
            paint.alpha = webAlpha
            paint.strokeWidth = webLineWidthInner * density
            canvas.drawPath(polygon(count) { point(it, ring / 5f) }, paint)
        }
        for (index in 0 until count) {
            paint.color = webColor
            paint.alpha = webAlpha
            paint.strokeWidth = webLineWidth * density
            val (x, y) = point(index, 1f)
            canvas.drawLine(cx, cy, x, y, paint)
            val (lx, ly) = point(index, 1f + xAxis.textSize * density * 1.5f / radius)
            text(canvas, xAxis.label(index.toFloat()), lx, ly + xAxis.textSize * density / 3, xAxis.textSize, xAxis.textColor, Paint.Align.CENTER)
        }
        for (set in data.dataSets) {
            val path = polygon(set.entries.size) { point(it, set.entries[it].y / max) }
            if (set.drawFilled) {
                paint.style = Paint.Style.FILL
                paint.color = set.fillColor
                paint.alpha = set.fillAlpha
                canvas.drawPath(path, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.color
            paint.strokeWidth = set.lineWidth * density
            canvas.drawPath(path, paint)
        }
        if (legend.isEnabled) {
            var x = area.left
            val y = area.top + legend.textSize * density
            for (set in data.dataSets) {
                paint.style = Paint.Style.FILL
                paint.color = set.color
                canvas.drawRect(x, y - legend.textSize * density * 0.8f, x + legend.textSize * density * 0.8f, y, paint)
                x += legend.textSize * density * 1.2f
                val label = set.label ?: ""
                text(canvas, label, x, y, legend.textSize, legend.textColor, Paint.Align.LEFT)
                x += paint.measureText(label) + legend.xEntrySpace * density
            }
        }
    }

    private fun polygon(count: Int, point: (Int) -> Pair<Float, Float>): Path {
        val path = Path()
        for (index in 0 until count) {
            val (x, y) = point(index)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        return path
    }
}
