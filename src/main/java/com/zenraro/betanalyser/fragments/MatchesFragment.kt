/*
 * Shows the matches for one date tab in a recycler list, narrowed by filters and search. The date
 * comes from the fragment arguments. loadMatches fetches that date's matches through
 * zenraroService and stores them with setRecycleViewItems. refreshResults then rebuilds a
 * MatchesAdapter over originalRecyclerViewItems, applying MainActivity's appliedFilters and then
 * the current search text. The fetch starts in onCreateView when the tab is already visible, or
 * later in setUserVisibleHint once the fragment is visible and resumed. showEmptyStates casts the
 * adapter to MatchesAdapter, so setupAdapter must run before it.
 */
package com.zenraro.betanalyser.fragments

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.SearchView

import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.activities.MainActivity
import com.zenraro.betanalyser.data.adapter.MatchesAdapter
import com.zenraro.betanalyser.data.model.ApiResponse
import com.zenraro.betanalyser.data.model.Match
import com.zenraro.betanalyser.monetize.fragments.AbstractFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Matches fragment
 */
class MatchesFragment : AbstractFragment(), SearchView.OnQueryTextListener {
    /**
     * Set once in onCreateView from the "date" argument and passed unchanged to
     * getMatchesByDateTime; being lateinit, reading it before then throws.
     */
    private lateinit var selectedTabDate: String
    private var clearFiltersBtn: Button? = null
    /**
     * Latest text from the SearchView; null until the first change, and left untouched by
     * resetResults.
     */
    private var searchText: String? = null

    /**
     * Fragment implementation!
     */
    override fun getLayoutResId(): Int {
        return R.layout.fragment_matches
    }

    /**
     * Create fragment view.
     * Inflate main layout and set up adapter
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // read the tab date from the arguments
        selectedTabDate = arguments!!.getString("date", "")

        clearFiltersBtn = rootView?.findViewById(R.id.clear_filters)
        // Starts hidden; only showEmptyStates makes it visible again.
        clearFiltersBtn!!.visibility = View.GONE

        setupAdapter()

        // Only the tab the user currently sees fetches here; other tabs fetch later through
        // setUserVisibleHint.
        if (userVisibleHint) loadMatches()

        return rootView
    }

    /**
     * Create adapter
     * instantiates recyclerViewAdapter to MatchesAdapter
     */
    private fun setupAdapter() {
        recyclerViewAdapter = MatchesAdapter(ArrayList(), activity as MainActivity)
        recyclerView?.adapter = recyclerViewAdapter
    }

    /**
     * Load matches for the standard page
     * Runs Retrofit "getMatchesByDateTime" method
     */
    override fun loadMatches() {
        Log.d(TAG, "loadFixtures($selectedTabDate)")

        // The callback runs after the request finishes, possibly after the fragment has left its
        // activity, hence the isAdded and context checks before the activity is used.
        zenraroService!!.getMatchesByDateTime(selectedTabDate).enqueue(object: Callback<ApiResponse<Match>> {

            // retrofit : Success!
            override fun onResponse(call: Call<ApiResponse<Match>>, response: Response<ApiResponse<Match>>) {

                // hide loader
                progressBar!!.visibility = View.GONE
                progressBarText!!.visibility = View.GONE

                // The loader is hidden above for both success and error status, so it never stays
                // up after a reply.
                if (response.isSuccessful) {

                    // instantiate our recyclerViewItems
                    setRecycleViewItems(response.body()!!.items!!)

                    Log.d(TAG, "Prediction matches loaded successfully from API - items : ${recyclerViewItems.size}")

                    if (isAdded && context != null) {
                        (activity as MainActivity).initFabIcons()

                        // Rebuilds the list so that filters and search text already set apply to
                        // the freshly loaded items.
                        refreshResults()
                    }
                } else {
                    val statusCode = response.code()
                    if (isAdded && context != null) showEmptyStates()
                    Log.d(TAG, "Matches failed to load from API with status : $statusCode")
                }
            }

            // retrofit : Failure!
            override fun onFailure(call: Call<ApiResponse<Match>>, t: Throwable) {
                Log.d(TAG, "error loading from API")
                progressBar!!.visibility = View.GONE
                progressBarText!!.visibility = View.GONE
                if (isAdded && context != null) showEmptyStates()
            }
        })
    }

    /**
     * Query submission is ignored
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // happens only in onQueryTextChange.
        return false
    }

    /**
     * Apply the search text to our recycler list
     */
    override fun onQueryTextChange(searchText: String?): Boolean {
        this.searchText = searchText
        // Each change rebuilds from the full loaded list, so deleting characters widens the
        // results again.
        refreshResults()
        return false
    }

    /**
     * Track visibility change
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The isResumed check stops a load before onCreateView has set up the views and the date;
        // a tab that is visible from the start loads in onCreateView instead.
        if (isVisibleToUser && isResumed) {
            loadMatches()
        }
    }

    /**
     * Create the option menu
     * Adds search functionality
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The menu must already hold an action_search item with a SearchView as its action view;
        // this method adds nothing to the menu.
        val searchView: SearchView = menu.findItem(R.id.action_search).actionView as SearchView

        searchView.setSubmitButtonEnabled(false) // disable submit button
        searchView.setOnQueryTextListener(this)
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
    }

    /**
     * Update the recyclerViewItems according to filters
     */
    fun refreshResults() {
        // Ads are cleared before the adapter is replaced and set up again by initAds once the new
        // list is in place.
        clearAds()

        // A fresh adapter over originalRecyclerViewItems means filtering always starts from the
        // full loaded list, not from the previous filtered result.
        recyclerViewAdapter = MatchesAdapter(originalRecyclerViewItems, activity as MainActivity)
        recyclerViewItems =
            (recyclerViewAdapter as MatchesAdapter).applyFilterArrayMap((activity as MainActivity).appliedFilters)
        // Filters run before the search text on the same adapter; recyclerViewItems ends with the
        // value returned by this second call.
        recyclerViewItems = (recyclerViewAdapter as MatchesAdapter).applyFilterSearchText(searchText)

        recyclerView?.adapter = recyclerViewAdapter
        recyclerViewAdapter?.notifyDataSetChanged()
        showEmptyStates()

        initAds()
    }

    /**
     * Reset filters and results
     */
    fun resetResults() {
        (activity as MainActivity).appliedFilters.clear()

        clearAds()

        // The filters in MainActivity were cleared above, but searchText is not applied here, so
        // every loaded item shows until the next refreshResults.
        recyclerViewAdapter = MatchesAdapter(originalRecyclerViewItems, activity as MainActivity)
        recyclerView?.adapter = recyclerViewAdapter
        recyclerViewAdapter?.notifyDataSetChanged()
        showEmptyStates()

        initAds()
    }

    /**
     * Display empty states
     * No filtered items or no results failed to load
     */
    override fun showEmptyStates() {
        // hide all
        emptyStateImage!!.visibility = View.GONE
        emptyStateText!!.visibility = View.GONE
        // All three views are hidden first so that a state from an earlier call never lingers once
        // results appear.
        clearFiltersBtn!!.visibility = View.GONE

        val recyclerViewAdapter = recyclerViewAdapter as MatchesAdapter

        if (!recyclerViewAdapter.hasResults()) {
            emptyStateImage!!.visibility = View.VISIBLE
            emptyStateText!!.visibility = View.VISIBLE

            // With two filters applied and nothing matching, the clear-filters button shows with
            // the filters message; with no filters, only the no-games message shows.
            if ((activity as MainActivity).appliedFilters.size > 0) {
                clearFiltersBtn!!.visibility = View.VISIBLE
                emptyStateText!!.text = context!!.resources.getString(R.string.empty_state_filters_applied)
            } else {
                emptyStateText!!.text = context!!.resources.getString(R.string.empty_state_no_games)
            }
        }
    }

    companion object {
        private const val TAG = "MatchesFragment"
    }

}
