/*
 * Loads the news list from zenraroService as soon as its view is created and shows it through a
 * NewsAdapter inside a NewsActivity. setRecycleViewNewItems copies a successful reply, and a new
 * adapter over originalRecyclerViewItems then replaces the empty one from setupAdapter. An error
 * status or a failure hides the loader and shows the empty states. The loadMatches and
 * showEmptyStates overrides from AbstractFragment serve news here.
 */
package com.zenraro.betanalyser.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.activities.MainActivity
import com.zenraro.betanalyser.activities.NewsActivity
import com.zenraro.betanalyser.data.adapter.NewsAdapter
import com.zenraro.betanalyser.data.model.ApiResponse
import com.zenraro.betanalyser.data.model.New
import com.zenraro.betanalyser.monetize.fragments.AbstractFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsFragment : AbstractFragment() {

    /**
     * Fragment implementation
     */
    override fun getLayoutResId(): Int {
        return R.layout.fragment_news
    }

    /**
     * Create fragment view.
     * Inflate main layout and set up adapter
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        setupAdapter()

        // Unlike the match tabs, the fetch starts on every view creation, with no visibility
        // check.
        loadMatches()

        return rootView
    }

    /**
     * Set up adapter
     */
    private fun setupAdapter() {
        // The host activity must be a NewsActivity, or this cast throws.
        recyclerViewAdapter = NewsAdapter(ArrayList(), activity as NewsActivity)
        recyclerView?.adapter = recyclerViewAdapter
    }

    /**
     * Load news from API
     * Runs Retrofit "getNews" method
     */
    override fun loadMatches() {

        // The callback can arrive after the fragment is detached, so activity access below is
        // guarded by isAdded and context.
        zenraroService!!.getNews().enqueue(object : Callback<ApiResponse<New>> {

            // Retrofit : success!
            override fun onResponse(call: Call<ApiResponse<New>>, response: Response<ApiResponse<New>>) {
                // hide loader
                progressBar!!.visibility = View.GONE
                progressBarText!!.visibility = View.GONE

                if (response.isSuccessful) {

                    // instantiate our recyclerViewItems
                    setRecycleViewNewItems(response.body()!!.items!!)

                    Log.d(TAG, "News loaded successfully from API - items : ${recyclerViewItems.size}")

                    if (isAdded && context != null) {
                        // signal adapter that the content has changed
                        recyclerViewAdapter =
                            NewsAdapter(originalRecyclerViewItems, activity as NewsActivity)
                        recyclerView?.adapter = recyclerViewAdapter
                        recyclerViewAdapter?.notifyDataSetChanged()
                    }
                } else {
                    val statusCode = response.code()
                    if (isAdded && context != null) showEmptyStates()
                    Log.d(TAG, "News failed to load from API with status : $statusCode")
                }
            }

            // retrofit : failure!
            override fun onFailure(call: Call<ApiResponse<New>>, t: Throwable) {
                Log.d(TAG, "error loading from API $t")
                progressBar!!.visibility = View.GONE
                progressBarText!!.visibility = View.GONE
                if (isAdded && context != null) showEmptyStates()
            }
        })
    }

    /**
     * Set values on our recyclerViewItems
     */
    fun setRecycleViewNewItems(items: ArrayList<New>) {
        recyclerViewItems.clear()

        // For an empty items list the range 0..-1 is empty and nothing is added; otherwise items
        // keep their order, since the list was just cleared.
        for (i in 0..items.size - 1) {
            recyclerViewItems.add(i, items[i])
        }

        // This assigns the same list object, so both names see any later change made through
        // either one.
        originalRecyclerViewItems = recyclerViewItems
    }

    /**
     * Show empty states
     * failed to load news
     */
    override fun showEmptyStates() {
        // hide all
        emptyStateImage!!.visibility = View.GONE
        emptyStateText!!.visibility = View.GONE

        // Requires setupAdapter to have run first, or the cast fails.
        val recyclerViewAdapter = recyclerViewAdapter as NewsAdapter

        // show required states
        if (!recyclerViewAdapter.hasResults()) {

            emptyStateImage!!.visibility = View.VISIBLE
            emptyStateText!!.visibility = View.VISIBLE

            // Inside a NewsActivity the safe cast gives null and orEmpty gives size 0, so the
            // no-games message is the one shown there.
            if ((activity as? MainActivity)?.appliedFilters.orEmpty().size > 0) {
                emptyStateText!!.text = context!!.resources.getString(R.string.empty_state_filters_applied)
            } else {
                emptyStateText!!.text = context!!.resources.getString(R.string.empty_state_no_games)
            }
        }
    }

    companion object {
        private const val TAG = "NewsFragment"
    }
}
