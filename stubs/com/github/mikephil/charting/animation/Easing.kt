/*
 * Stand-in for the charting library's easing options (com.github.mikephil.charting). The stand-in
 * charts draw their final state at once, so the option is only named.
 */
package com.github.mikephil.charting.animation

class Easing {
    /**
     * Only one option here.
     */
    enum class EasingOption { EaseInOutQuad }
}
