/*
 * Stand-in for the charting library's data classes (com.github.mikephil.charting): entries, data
 * sets with their colours and value formatter, and the data a chart draws.
 */
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.IValueFormatter

open class Entry(var x: Float, var y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

class RadarEntry(value: Float) : Entry(0f, value)

open class DataSet<T : Entry>(val entries: List<T>, val label: String?) {
    private val colors = mutableListOf(Color.rgb(140, 234, 255))
    var valueFormatter: IValueFormatter? = null

    var color: Int
        get() = colors[0]
        set(value) {
            colors.clear()
            colors.add(value)
        }

    fun setColors(vararg colors: Int) {
        this.colors.clear()
        this.colors.addAll(colors.toList())
    }

    fun getColor(index: Int) = colors[index % colors.size]
}

class BarDataSet(entries: List<BarEntry>, label: String?) : DataSet<BarEntry>(entries, label)

class RadarDataSet(entries: List<RadarEntry>, label: String?) : DataSet<RadarEntry>(entries, label) {
    var fillColor = Color.rgb(140, 234, 255)
    var fillAlpha = 85
    var lineWidth = 2.5f
    var isDrawHighlightCircleEnabled = false
    var drawFilled = false
        private set

    fun setDrawFilled(filled: Boolean) { drawFilled = filled }
    /**
     * Empty in this stub, unlike the library, which keeps whether highlight lines are drawn.
     */
    fun setDrawHighlightIndicators(enabled: Boolean) {}
}

open class ChartData<T : DataSet<*>>(sets: List<T>) {
    val dataSets = ArrayList(sets)
    var valueTextSize = 9f
        private set
    var valueTextColor = Color.BLACK
        private set
    var drawValues = true
        private set

    fun addDataSet(set: T) { dataSets.add(set) }
    fun setValueTextSize(size: Float) { valueTextSize = size }
    fun setValueTextColor(color: Int) { valueTextColor = color }
    fun setDrawValues(enabled: Boolean) { drawValues = enabled }
}

class BarData(sets: List<BarDataSet> = emptyList()) : ChartData<BarDataSet>(sets) {
    var barWidth = 0.85f
}

class RadarData(sets: List<RadarDataSet>) : ChartData<RadarDataSet>(sets)
