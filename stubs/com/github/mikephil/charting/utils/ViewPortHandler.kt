/*
 * Stand-in for the charting library's view port (com.github.mikephil.charting): the area a chart
 * draws its data in.
 */
package com.github.mikephil.charting.utils

import android.graphics.RectF

class ViewPortHandler {
    val contentRect = RectF()
}
