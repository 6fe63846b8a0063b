/*
 * Base fragment for a match list screen: onCreateView inflates the layout given by layoutResId,
 * wires a vertical RecyclerView and an optional pull-to-refresh view, and starts in the loading
 * state with the empty-state views hidden. setRecycleViewItems fills recyclerViewItems. For
 * activities that are not monthly subscribed, initAds passes that same list, an items-per-ad count
 * from Remote Config and recyclerViewAdapter to AdMobNative. A refresh clears ads and calls
 * loadMatches after a one second delay. Banner ads found in the item list get their resume, pause
 * and destroy calls from the fragment lifecycle.
 */
package com.zenraro.betanalyser.monetize.fragments

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.activities.BaseActivity
import com.zenraro.betanalyser.data.helper.LanguageHelper
import com.zenraro.betanalyser.data.helper.TimeZoneHelper
import com.zenraro.betanalyser.data.model.Match
import com.zenraro.betanalyser.data.remote.ApiUtils
import com.zenraro.betanalyser.data.remote.ZenraroService
import com.zenraro.betanalyser.monetize.model.AdMobBannerAd
import com.zenraro.betanalyser.monetize.nativeAds.AdMobNative
import com.zenraro.betanalyser.monetize.nativeAds.Native

abstract class AbstractFragment : Fragment(), MainFragment, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set when the fragment is built and fetched again in onCreateView.
     */
    var firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    var zenraroService: ZenraroService? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    var progressBar: ProgressBar? = null
    var progressBarText: TextView? = null
    var emptyStateImage: ImageView? = null
    var emptyStateText: TextView? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    var recyclerView: RecyclerView? = null
    /**
     * Holds Match objects and ad items side by side, so the lifecycle loops below pick banners out
     * by type.
     */
    var recyclerViewItems = ArrayList<Any>()
    var originalRecyclerViewItems = ArrayList<Any>()
    var recyclerViewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    var nativeAds: Native? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(layoutResId, container, false)

        // Initialize Firebase Remote Config.
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        // Initialize Recycler View Stuff
        linearLayoutManager = LinearLayoutManager(context)
        progressBar = v.findViewById(R.id.progress_bar)
        progressBarText = v.findViewById(R.id.progress_bar_text)
        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.setHasFixedSize(true)
        // If the layout has no refresh view, the !! throws and the catch only logs it, leaving the
        // screen without pull-to-refresh.
        try {
            swipeRefreshLayout = v.findViewById(R.id.activity_main_swipe_refresh_layout)
            swipeRefreshLayout!!.setOnRefreshListener(this)
            swipeRefreshLayout!!.setColorSchemeResources(R.color.colorPrimaryDark)
        } catch (e: Exception) {
            Log.d(LOG_CAT, "Failed to load swipeRefreshLayout")
        }
        emptyStateImage = v.findViewById(R.id.empty_state_image)
        emptyStateText = v.findViewById(R.id.empty_state_text)
        zenraroService = ApiUtils.zenraroService
        // Start in the loading state; showEmptyStates later decides whether the empty-state views
        // appear.
        progressBar!!.visibility = View.VISIBLE
        progressBarText!!.visibility = View.VISIBLE
        emptyStateImage!!.visibility = View.GONE
        emptyStateText!!.visibility = View.GONE

        // Enable the options menu for this fragment
        setHasOptionsMenu(true)

        // Log current timezone and language
        Log.d(LOG_CAT, TimeZoneHelper.getTimeZoneToString())
        Log.d(LOG_CAT, LanguageHelper.language)
        return v
    }

    override fun onRefresh() {
        // After a 1000 ms delay on the current thread's looper, ads are cleared first, then
        // loadMatches runs and the spinner is stopped.
        Handler().postDelayed({
            clearAds()
            loadMatches()
            swipeRefreshLayout!!.isRefreshing = false
        }, 1000)
    }

    override fun showEmptyStates() {
        // Any entry counts, ads included, so only a list with zero entries shows the empty state.
        emptyStateImage?.visibility = if (recyclerViewItems.size == 0) View.VISIBLE else View.GONE
        emptyStateText?.visibility = if (recyclerViewItems.size == 0) View.VISIBLE else View.GONE
    }

    fun setRecycleViewItems(items: ArrayList<Match>) {
        // The list is cleared in place and refilled in the same order as items.
        recyclerViewItems.clear()
        for (i in 0 until items.size) {
            recyclerViewItems.add(i, items[i])
        }
        // Assigns the same list object, so both fields refer to one list afterwards.
        originalRecyclerViewItems = recyclerViewItems
    }

    fun initAds() {
        // The cast throws if the host activity is not a BaseActivity.
        val activity = activity as BaseActivity
        if (!activity.isMonthlySubscribed) {
            // The Remote Config long is narrowed to Int for the items-per-ad count, and
            // recyclerViewAdapter is passed as it stands, even if still null.
            nativeAds = AdMobNative(recyclerViewItems, firebaseRemoteConfig.getLong(ADMOB_BANNER_FEED_ITEMS_PER_AD).toInt(), context, recyclerViewAdapter)
            nativeAds?.initAds()
        }
    }

    fun clearAds() {
        nativeAds?.clearAds()
    }

    override fun onResume() {
        // Resume all adMobBannerAd
        for (item in recyclerViewItems) {
            if (item is AdMobBannerAd) {
                Log.d(LOG_CAT, "onResume")
                val adView = item.bannerAd
                adView.resume()
            }
        }
        super.onResume()
    }

    override fun onPause() {
        // Pause all adMobBannerAd
        for (item in recyclerViewItems) {
            if (item is AdMobBannerAd) {
                Log.d(LOG_CAT, "onPause")
                val adView = item.bannerAd
                adView.pause()
            }
        }
        super.onPause()
    }

    override fun onDestroy() { // Destroy all adMobBannerAd
        for (item in recyclerViewItems) {
            if (item is AdMobBannerAd) {
                Log.d(LOG_CAT, "onDestroy")
                val adView = item.bannerAd
                adView.destroy()
            }
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Native ads are cleared when the view is torn down, while banners are destroyed only in
        // onDestroy.
        nativeAds?.clearAds()
        super.onDestroyView()
    }

    companion object {
        const val LOG_CAT = "AbstractFragment"
        private const val ADMOB_BANNER_FEED_ITEMS_PER_AD = "admob_banner_feed_items_per_ad"
    }
}
