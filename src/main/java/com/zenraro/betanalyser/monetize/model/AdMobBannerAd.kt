/*
 * Wraps an AdMob AdView so it can sit in a feed list.
 */
package com.zenraro.betanalyser.monetize.model

import com.google.android.gms.ads.AdView

class AdMobBannerAd(var bannerAd: AdView)
