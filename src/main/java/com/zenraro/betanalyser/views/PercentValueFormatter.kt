/*
 * Rounds with roundToInt, where halves go up, and appends a percent sign. So 0.4 gives "0%". A NaN
 * value throws.
 */
package com.zenraro.betanalyser.views

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.roundToInt

/** A percentage as a whole number, for example 62.5 as "63%". */
class PercentValueFormatter : IValueFormatter {
    override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String {
        return value.roundToInt().toString() + "%"
    }
}
