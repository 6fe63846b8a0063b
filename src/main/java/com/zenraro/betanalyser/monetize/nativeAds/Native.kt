/*
 * Contract for ad helpers: initAds sets ads up, clearAds removes them.
 */
package com.zenraro.betanalyser.monetize.nativeAds

interface Native {
    fun initAds()
    fun clearAds()
}
