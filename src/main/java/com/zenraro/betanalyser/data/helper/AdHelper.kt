/*
 * Decides whether an interstitial ad may be shown, using a single shared instance that counts
 * calls to showAd against checkAdCounter. A monthly subscription flag turns ads off for good once
 * set, since nothing clears it. A separate remove-ads trigger flag is kept for callers to set,
 * read and clear.
 */
package com.zenraro.betanalyser.data.helper

import android.util.Log

class AdHelper private constructor()
{
    private var hasMonthlySubscription: Boolean = false
    private var interstitialAdCounter = 0L
    var checkAdCounter = 0L

    private var triggerRemoveAds = false
    companion object
    {
        private var instance: AdHelper? = null
        @Synchronized
        fun getInstance(): AdHelper
        {
            // Creation sits under @Synchronized, so threads calling for the first time at once
            // still share one instance and one counter.
            if (instance == null) instance = AdHelper()
            return instance!!
        }

        var LOG_CAT = "AdHelper"
    }

    fun showAd(): Boolean
    {
        Log.d(AdHelper.LOG_CAT, "interstitialAdCounter : $interstitialAdCounter")
        Log.d(AdHelper.LOG_CAT, "checkAdCounter : $checkAdCounter")

        if (!hasMonthlySubscription)
        {
            // With checkAdCounter at 2, successive calls return false, false, true: the counter
            // climbs 0, 1, 2, then matches, resets to 0 and the cycle repeats.
            if (interstitialAdCounter == checkAdCounter)
            {
                interstitialAdCounter = 0
                return true
            }
            else
            {
                interstitialAdCounter++

                Log.d(AdHelper.LOG_CAT, "interstitialAdCounter : $interstitialAdCounter")
                Log.d(AdHelper.LOG_CAT, "checkAdCounter : $checkAdCounter")
            }
        }
        return false
    }

    fun setMonthlySubscription() { hasMonthlySubscription = true }
    fun hasMonthlySubscription() = hasMonthlySubscription
    fun triggerRemoveAds() = triggerRemoveAds
    fun setTriggerRemoveAds() { triggerRemoveAds = true }
    fun cleanTriggerRemoveAds() { triggerRemoveAds = false }

}
