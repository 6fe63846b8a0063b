/*
 * Replacement for the SimpleRatingBar library's ScaleRatingBar (com.willy.ratingbar), which no
 * registry here serves: a row of five plain star placeholders; tapping the n-th sets the rating to n,
 * fills the first n and tells the listener.
 */
package com.willy.ratingbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class ScaleRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun interface OnRatingChangeListener {
        fun onRatingChange(ratingBar: ScaleRatingBar, rating: Float)
    }

    private var listener: OnRatingChangeListener? = null
    private var rating = 0f

    init {
        val size = (36 * resources.displayMetrics.density).toInt()
        for (star in 1..STARS) {
            val view = View(context)
            view.contentDescription = "$star"
            view.setOnClickListener {
                rating = star.toFloat()
                paintStars()
                listener?.onRatingChange(this, rating)
            }
            addView(view, LayoutParams(size, size).apply { setMargins(size / 8, 0, size / 8, 0) })
        }
        paintStars()
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener) {
        this.listener = listener
    }

    private fun paintStars() {
        for (index in 0 until childCount) {
            // Plain colour blocks stand in for the library's star drawables.
            getChildAt(index).setBackgroundColor(if (index < rating) FILLED else EMPTY)
        }
    }

    private companion object {
        const val STARS = 5
        val FILLED = Color.rgb(255, 193, 7)
        val EMPTY = Color.rgb(120, 144, 156)
    }
}
