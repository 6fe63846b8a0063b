/*
 * Base RecyclerView adapter that mixes AdMob banner items into a subclass's item list. Subclasses
 * supply items through getItem and addItem and a context through getContext. getItemViewType marks
 * AdMobBannerAd items as the banner type. onCreateViewHolder inflates the banner row for that
 * type, and onBindViewHolder moves the item's AdView into the row's container. These base methods
 * handle only the banner type and throw for any other.
 */
package com.zenraro.betanalyser.monetize.adapter

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdView
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.monetize.model.AdMobBannerAd

@Suppress("UNCHECKED_CAST")
abstract class NativeAdAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	// View Types
	companion object {
		/**
		 * Public, unlike the banner type, so code outside the companion can refer to it.
		 */
		const val VIEW_TYPE_CONTENT_FEED : Int = 0
		private const val VIEW_TYPE_BANNER_AD : Int = 1

		private const val LOG_CAT: String = "NativeAdAdapter"
	}

	protected abstract fun getItem(position: Int): Any?

	protected abstract fun addItem(pos : Int, item : Any)

	protected abstract fun getContext() : Context?

	private fun isContextAvailable() : Boolean {
		val context = getContext() ?: return false
		if (context is Application) {
			return true
		} else if (context is Activity) {
			if (context is FragmentActivity) {
				return !context.isDestroyed
			}

			return !context.isDestroyed
		}

		return true
	}

	/**
	 * Banner ads get their own view type, every other item is content feed
	 */
	override fun getItemViewType(position: Int): Int {
		val item = getItem(position)
		if (item is AdMobBannerAd) {
			return VIEW_TYPE_BANNER_AD
		}

		return VIEW_TYPE_CONTENT_FEED
	}

	//Create corresponding View Holders on the basis of view Type to be loaded
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		when (viewType) {
			VIEW_TYPE_BANNER_AD -> {
				val view = inflater.inflate(R.layout.admob_banner_list_item, parent, false)
				return AdMobBannerViewHolder(view)
			}
			else -> throw Exception("Undefined viewType!")
		}
	}

	//Bind the corresponding ViewHolders with their data model data
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val item = getItem(position)
		when (holder) {
			is AdMobBannerViewHolder -> {
				// This cast holds because only AdMobBannerAd positions get the banner view type.
				val adMobBannerAd: AdMobBannerAd = item as AdMobBannerAd
				val adView: AdView = adMobBannerAd.bannerAd
				val adContainer: LinearLayout = holder.adContainer
				// Holders are recycled, so any ad left from an earlier position is cleared first.
				if (adContainer.childCount > 0)
					adContainer.removeAllViews()
				// A view can have only one parent. The AdView may still sit in another row, and
				// addView would throw if it were not detached first.
				if (null != adView.parent)
					(adView.parent as ViewGroup).removeView(adView)
				adContainer.addView(adView)
			}
			else -> throw Exception("Undefined holder type!")
		}
	}

	/**
	 * Class to hold AdMob Banner ad Views
	 *
	 * @param itemView : The row's layout's root view
	 */
	protected class AdMobBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		/**
		 * The container is looked up once per holder and reused on every bind.
		 */
		internal var adContainer: LinearLayout = itemView.findViewById(R.id.banner_ad_container)

	}
}
