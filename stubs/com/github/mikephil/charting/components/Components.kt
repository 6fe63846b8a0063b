/*
 * Stand-in for the charting library's chart components (com.github.mikephil.charting): axes, legend
 * and description keep the settings that the stand-in charts draw with.
 */
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IAxisValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textSize = 10f
    var textColor = Color.BLACK
    var xOffset = 5f
    var yOffset = 5f
}

class Description : ComponentBase()

open class AxisBase : ComponentBase() {
    var valueFormatter: IAxisValueFormatter? = null
    var drawLabels = true
        private set
    private var labels = 6
    private var minimum: Float? = null
    private var maximum: Float? = null

    var axisMinimum: Float
        get() = minimum ?: 0f
        set(value) { minimum = value }

    var axisMaximum: Float
        get() = maximum ?: Float.NaN
        set(value) { maximum = value }

    val hasAxisMaximum get() = maximum != null

    /**
     * Force is ignored and the count is never clamped, unlike the library, which holds the label
     * count between 2 and 25.
     */
    fun setLabelCount(count: Int, force: Boolean = false) { labels = count }
    /**
     * Empty in this stub, unlike the library, which keeps the setting for drawing.
     */
    fun setDrawAxisLine(enabled: Boolean) {}
    fun setDrawGridLines(enabled: Boolean) {}
    fun setDrawLabels(enabled: Boolean) { drawLabels = enabled }

    /** The label at a position: the formatter's text, or the number itself. */
    fun label(value: Float) = valueFormatter?.getFormattedValue(value, this) ?: value.toString()
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase() {
    enum class YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    var position = YAxisLabelPosition.OUTSIDE_CHART
    var spaceTop = 10f
}

class Legend : ComponentBase() {
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    enum class LegendOrientation { HORIZONTAL, VERTICAL }

    var verticalAlignment = LegendVerticalAlignment.BOTTOM
    var horizontalAlignment = LegendHorizontalAlignment.LEFT
    var orientation = LegendOrientation.HORIZONTAL
    var xEntrySpace = 6f
    var yEntrySpace = 0f

    fun setDrawInside(enabled: Boolean) {}
}
