/*
 * Builds one checkbox for each country, league and status key that MainActivity's matches adapter
 * offers, and ticks those already present in MainActivity's applied filters. Apply collects the
 * ticked boxes into a map and passes it to closeFilter. Clear passes an empty map. Country and
 * league choices share one key, so reading them back merges both groups into a single list. The
 * host must be a MainActivity, because onCreateView casts it.
 */
package com.zenraro.betanalyser.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.collection.ArrayMap
import com.allattentionhere.fabulousfilter.AAH_FabulousFragment
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.activities.MainActivity

/**
 * The filter sheet of the main screen: the visible day's countries, leagues and statuses as choices.
 * Applying hands the chosen ones to MainActivity under "competitions" (countries and
 * "country - league" keys) and "statuses"; clearing hands an empty map.
 */
class SearchFabFragment : AAH_FabulousFragment() {

    private lateinit var countries: LinearLayout
    private lateinit var leagues: LinearLayout
    private lateinit var statuses: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_fab, container, false)
        // The cast throws if the sheet is opened from any other activity.
        val mainActivity = activity as MainActivity
        val adapter = mainActivity.matchesAdapter
        val applied = mainActivity.appliedFilters

        countries = view.findViewById(R.id.filter_countries)
        leagues = view.findViewById(R.id.filter_leagues)
        statuses = view.findViewById(R.id.filter_statuses)
        // Countries and leagues are both checked against the competitions list, because applying
        // stores them together. A key present in both groups would be ticked in both.
        addChoices(countries, adapter.getUniqueCountryKeys(), applied[COMPETITIONS])
        addChoices(leagues, adapter.getUniqueLeaguesKeys(), applied[COMPETITIONS])
        addChoices(statuses, adapter.getUniqueStatusesKeys(), applied[STATUSES])

        view.findViewById<View>(R.id.filter_apply).setOnClickListener { closeFilter(chosenFilters()) }
        view.findViewById<View>(R.id.filter_clear).setOnClickListener {
            closeFilter(ArrayMap<String, ArrayList<String>>())
        }
        return view
    }

    private fun addChoices(group: LinearLayout, keys: List<String>, selected: List<String>?) {
        for (key in keys) {
            val choice = CheckBox(group.context)
            choice.text = key
            // With no list for this kind of filter, every box stays unticked. Comparing with true
            // turns the nullable result into a plain Boolean.
            choice.isChecked = selected?.contains(key) == true
            group.addView(choice)
        }
    }

    /**
     * Reads the boxes back in the order addChoices added them, and casts every child, so the group
     * must hold only CheckBoxes.
     */
    private fun chosen(group: LinearLayout): List<String> =
        (0 until group.childCount).map { group.getChildAt(it) as CheckBox }.filter { it.isChecked }.map { it.text.toString() }

    private fun chosenFilters(): ArrayMap<String, ArrayList<String>> {
        val filters = ArrayMap<String, ArrayList<String>>()
        // Country names come first, then league keys. For example, ticking "England" and "England
        // - Premier League" gives ["England", "England - Premier League"].
        val competitions = ArrayList(chosen(countries) + chosen(leagues))
        val chosenStatuses = ArrayList(chosen(statuses))
        // An empty category is left out of the map rather than stored as an empty list. Applying
        // with nothing ticked therefore hands over the same empty map as Clear.
        if (competitions.isNotEmpty()) filters[COMPETITIONS] = competitions
        if (chosenStatuses.isNotEmpty()) filters[STATUSES] = chosenStatuses
        return filters
    }

    companion object {
        private const val COMPETITIONS = "competitions"
        private const val STATUSES = "statuses"

        fun newInstance() = SearchFabFragment()
    }
}
