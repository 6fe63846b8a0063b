/*
 * Stand-in for the mobile ads SDK (com.google.android.gms.ads), which cannot be had here: no ad
 * network is called. A banner is a plain box with the word "Ad" at its size and reports itself
 * loaded; an interstitial is loaded by loadAd, and show() counts as shown and closed at once.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdRequest private constructor() {
    class Builder {
        /**
         * The device id is dropped here, unlike the SDK builder, which marks requests from that
         * device as test requests.
         */
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}

/** A width of -1 fills the parent's width. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val SMART_BANNER = AdSize(-1, 50)
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val FULL_BANNER = AdSize(468, 60)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class AdView(context: Context?) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun loadAd(request: AdRequest) {
        Log.d("AdView", "loadAd($adUnitId)")
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    /**
     * Empty in this stub, unlike the SDK, where these pause, resume and release the ad.
     */
    fun pause() {}
    fun resume() {}
    fun destroy() {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: AdSize.BANNER
        val density = resources.displayMetrics.density
        val width = if (size.width < 0) MeasureSpec.getSize(widthMeasureSpec) else (size.width * density).toInt()
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            (size.height * density).toInt()
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(236, 239, 241))
        paint.color = Color.rgb(55, 71, 79)
        paint.textSize = height * 0.4f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("Ad", width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2, paint)
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * The listener is called at once on the caller's thread, unlike the SDK, which loads
     * asynchronously.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
        adListener?.onAdLoaded()
    }

    fun show() {
        Log.i("InterstitialAd", "shown: $adUnitId")
        isLoaded = false
        adListener?.onAdClosed()
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var ids: List<String> = emptyList()
        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { ids = testDeviceIds }
        fun build() = RequestConfiguration(ids)
    }
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
        Log.d("MobileAds", "initialize($applicationCode)")
    }

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        Log.d("MobileAds", "test devices: ${configuration.testDeviceIds}")
    }
}
