/*
 * Stand-in for the charting library's formatter interfaces (com.github.mikephil.charting), which no
 * registry here serves.
 */
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.utils.ViewPortHandler

/** Turns a data set's value into the text drawn at its bar or point. */
fun interface IValueFormatter {
    fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String
}

/** Turns a position on an axis into its label. */
fun interface IAxisValueFormatter {
    fun getFormattedValue(value: Float, axis: AxisBase): String
}
