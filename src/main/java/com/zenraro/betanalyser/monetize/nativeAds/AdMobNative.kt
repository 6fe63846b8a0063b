/*
 * Inserts AdMob banner entries into the shared item list at a fixed interval, then loads them one
 * after another. initAds must run once on the filled list. It computes positions from the current
 * size, inserts an AdMobBannerAd that wraps a new AdView at each position, and starts a chain in
 * which each banner's load result triggers the next one. The adapter is notified only by clearAds.
 */
package com.zenraro.betanalyser.monetize.nativeAds

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenraro.betanalyser.monetize.model.AdMobBannerAd

class AdMobNative (var items: ArrayList<Any>,
                   var itemsPerAd: Int,
                   var context: Context?,
                   var recyclerViewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?) :
    Native {
    private val nativeAdsList = ArrayList<Native>()
    private val nativeAdsPositions = ArrayList<Int>()

    override fun initAds() {
        calculateAds()
        createNativeAds()
        loadAds()
    }

    override fun clearAds() {
        nativeAdsPositions.clear()
        nativeAdsList.clear()
        recyclerViewAdapter?.notifyDataSetChanged()
    }

    /**
     * Positions run -1 + k*itemsPerAd, skipping values that are not positive, up to and including
     * items.size. For example, itemsPerAd 5 with 12 items gives 4 and 9.
     */
    private fun calculateAds() {
        var index = -1
        while (index <= items.size) {
            if (index > 0) {
                nativeAdsPositions.add(index)
                Log.d(LOG_CAT, "Ad banner added to position : $index")
            }
            index += itemsPerAd
        }
    }

    /**
     * Positions are ascending, so each insertion shifts later content right. In the example above
     * the list ends with content at 0 to 3, a banner at 4, content at 5 to 8 and a banner at 9.
     */
    private fun createNativeAds() {
        for (position in nativeAdsPositions) {
            val adView = AdView(context)
            adView.adSize = AdSize.BANNER
            adView.adUnitId = FirebaseRemoteConfig.getInstance().getString(ADMOB_BANNER_ID_FEED_LIST)
            val adMobBanner = AdMobBannerAd(adView)
            items.add(position, adMobBanner)
        }
    }

    private fun loadAds() {
        // itemsPerAd - 1 is the first banner position from calculateAds.
        val index = itemsPerAd - 1
        loadBannerAd(index)
    }

    private fun loadBannerAd(index:Int) {
        
        // The chain ends past the list; a non-banner item at the index also ends it silently.
        if (index >= items.size) {
            Log.d(LOG_CAT, "index ($index) >= recyclerViewItems.size (${items.size})")
            return
        }

        val item = items[index]
        if (item is AdMobBannerAd) {
            // Success and failure both move on itemsPerAd slots, so banners load one at a time in
            // list order.
            item.bannerAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Log.d(LOG_CAT, "Banner feed ad loaded at position $index - items_per_ad : $itemsPerAd")
                    loadBannerAd(index+itemsPerAd)
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // Load the next Banner ad in the items list.
                    Log.e(LOG_CAT, "The previous banner ad failed to load. Attempting to load the next banner ad in the items list.")
                    loadBannerAd(index+itemsPerAd)
                }
            }

            // The request goes out one second later, on the looper of the calling thread.
            Handler().postDelayed({
                val adRequest = AdRequest.Builder()
                    .addTestDevice("6641B02A147B5EC844E6E9FB4AD87FCC")
                    .build()
                item.bannerAd.loadAd(adRequest)
            }, 1000)

        }
    }

    companion object {
        const val LOG_CAT = "AdMobNative"
        const val ADMOB_BANNER_ID_FEED_LIST = "admob_banner_id_feed_list"
    }
}
