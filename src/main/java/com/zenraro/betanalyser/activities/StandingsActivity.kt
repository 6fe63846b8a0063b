/*
 * Shows a league's standings as two tab pages, an overall table and a form table. Each page is a
 * StandingsFragment that gets every extra of the launching intent plus a table type. The title
 * joins the country and league names from the intent. The banner starts only when the intent does
 * not flag a monthly subscriber. The public companion keys name the extras that callers must put
 * in.
 */
package com.zenraro.betanalyser.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.adapter.ViewPagerAdapter
import com.zenraro.betanalyser.fragments.StandingsFragment

/**
 * A league's standings in two tabs, the overall table and the form table, with the match's two
 * teams highlighted.
 */
class StandingsActivity : BaseActivity() {

    override var LOG_CAT: String = "StandingsActivity"

    override val layoutResId: Int
        get() = R.layout.activity_standings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar: Toolbar = findViewById(R.id.detail_toolbar)
        // A missing extra comes back as null, and Kotlin's string concatenation turns it into the
        // text "null".
        title = intent.getStringExtra(ARG_COUNTRY_NAME) + ": " + intent.getStringExtra(ARG_LEAGUE_NAME)
        setSupportActionBar(toolbar)
        supportActionBar?.run { setDisplayHomeAsUpEnabled(true) }

        // Tabs appear in the order the fragments are added: overall first, then form.
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(standingsFragment(TYPE_OVERALL), getString(R.string.standings_overall))
        adapter.addFragment(standingsFragment(TYPE_FORM), getString(R.string.standings_form))
        val viewPager: ViewPager = findViewById(R.id.viewpager)
        viewPager.adapter = adapter
        // setupWithViewPager creates one tab per adapter page, titled with the adapter's page
        // titles.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)

        // Subscribers get no banner, as on the match screen.
        if (!intent.getBooleanExtra(MatchActivity.IS_MONTHLY_SUBSCRIBED, false)) {
            initAdsOrViews()
        }
    }

    /** The extras use the fragment's own argument keys, so they are handed on with the table type. */
    private fun standingsFragment(type: String): StandingsFragment {
        // Bundle(intent.extras) copies the extras, so adding the type leaves the intent untouched
        // and gives each page its own bundle. For example, the form page gets fixture_id,
        // league_id, the names, the teams and type = "FORM".
        val arguments = Bundle(intent.extras)
        arguments.putString(ARG_TYPE, type)
        val fragment = StandingsFragment()
        fragment.arguments = arguments
        return fragment
    }

    override fun beforeInitOrRemove() {
        // nothing
    }

    override fun initAdsOrViews() {
        initBannerAdMob()
    }

    override fun removeAdsOrViews() {
        // nothing
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val ARG_FIXTURE_ID = "fixture_id"
        const val ARG_LEAGUE_ID = "league_id"
        const val ARG_LEAGUE_NAME = "league_name"
        const val ARG_COUNTRY_NAME = "country_name"
        const val ARG_HOMETEAM = "homeTeam"
        const val ARG_AWAYTEAM = "awayTeam"
        /**
         * The type key and values are private, so only this activity sets the table type.
         */
        private const val ARG_TYPE = "type"
        private const val TYPE_OVERALL = "OVERALL"
        private const val TYPE_FORM = "FORM"
    }
}
