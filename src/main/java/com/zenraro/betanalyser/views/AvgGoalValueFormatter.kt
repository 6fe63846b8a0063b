/*
 * Formats chart values with DecimalFormat's "0.0" pattern, which rounds half-even and uses the
 * default locale's decimal separator. So 3 gives "3.0", and some locales print a comma.
 */
package com.zenraro.betanalyser.views

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import java.text.DecimalFormat

/** A goals average with one decimal, for example 1.75 as "1.8". */
class AvgGoalValueFormatter : IValueFormatter {
    private val format = DecimalFormat("0.0")

    override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String {
        return format.format(value)
    }
}
