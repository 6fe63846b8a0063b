/*
 * Hosts a swipeable set of per-day match lists, one MatchesFragment page per game day, with a tab
 * strip of custom date tabs and a floating filter button. onCreate builds the pager first, then
 * decorates its tabs, because createTabIcons reads the tab dates and selected index that
 * setupViewPager stores in the adapter. The filter sheet returns its choices through onResult into
 * appliedFilters, and the page currently on screen is then told to refresh or reset its results.
 * Ad, billing and notification hooks inherited from BaseActivity are overridden to show or hide
 * ads depending on the monthly subscription.
 */
package com.zenraro.betanalyser.activities

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.allattentionhere.fabulousfilter.AAH_FabulousFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.adapter.MatchesAdapter
import com.zenraro.betanalyser.data.adapter.ViewPagerAdapter
import com.zenraro.betanalyser.data.handler.NotificationHandler
import com.zenraro.betanalyser.data.helper.AdHelper
import com.zenraro.betanalyser.data.helper.TimeZoneHelper
import com.zenraro.betanalyser.fragments.MatchesFragment
import com.zenraro.betanalyser.fragments.SearchFabFragment
import com.zenraro.betanalyser.rating.RatingDialog

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : BaseActivity(),
        ViewPager.OnPageChangeListener, MatchesAdapter.MyViewHolder.MatchListener,
        TabLayout.OnTabSelectedListener, AAH_FabulousFragment.Callbacks, AAH_FabulousFragment.AnimationListener {

    override var LOG_CAT = "MainActivity"

    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var adapter: ViewPagerAdapter

    private lateinit var fabFilter: FloatingActionButton
    private lateinit var searchFabFragment: SearchFabFragment
    /**
     * Latest filter map received from the filter sheet, replaced wholesale on each non-swipe
     * result; an empty map means no filters are active.
     */
    var appliedFilters: ArrayMap<String, ArrayList<String>> = ArrayMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the views are bound, so billing is set up before any subscription check
        // below.
        initBillingManager() // Initialize the Billing Manager

        viewPager = findViewById(R.id.viewpager)
        viewPager.addOnPageChangeListener(this)
        toolbar = findViewById(R.id.tool_bar)
        tabLayout = findViewById(R.id.tabLayout)

        //Fab Filter Fragment
        fabFilter = findViewById(R.id.fab_filter)
        searchFabFragment = SearchFabFragment.newInstance()
        // Links the sheet to the button it expands from.
        searchFabFragment.setParentFab(fabFilter)

        title = resources.getString(R.string.nav_matches)
        setSupportActionBar(toolbar)

        // Must precede createTabIcons, which needs the adapter and the tabs created by
        // setupViewPager.
        setupViewPager(viewPager)
        createTabIcons()
        subscribeToNotifications()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        when (item.itemId) {
            R.id.action_settings ->
                startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_news -> {
                val intent = Intent(this, NewsActivity::class.java)
                // The subscription state is passed along so the news screen gets it as an extra.
                intent.putExtra("isMonthlySubscribedActive", isMonthlySubscribed())
                startActivity(intent)
            }
        }

        // Both handled items still fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Gives each tab a custom two-line view with the day number and short weekday name. Tabs are
     * styled relative to the adapter's selected index: with seven dates and today at index 3, tab
     * 3 reads "Today" in bold, tabs 0 to 2 get the "previous" colours, and tabs 4 to 6 keep the
     * layout defaults.
     */
    private fun createTabIcons() {
        for (day in adapter.getTabsDates()) {
            val index = adapter.getTabsDates().indexOf(day)
            // Tab dates are expected as yyyy-MM-dd strings, the same pattern setupViewPager
            // parses.
            val originalFormat = SimpleDateFormat("yyyy-MM-dd")
            var date = Date()
            try {
                date = originalFormat.parse(day)
            } catch (e: ParseException) {

            }

            val day_number = SimpleDateFormat("dd").format(date)
            // Default-locale short weekday, replaced by the "today" string for the selected tab.
            var day_desc = SimpleDateFormat("EEE").format(date)

            val tab = tabLayout.getTabAt(index)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.custom_tab, null) as RelativeLayout

            val dayNumber = view.findViewById<TextView>(R.id.date_number)
            val dayDescription = view.findViewById<TextView>(R.id.date_description)

            val previousTabNumberColor = ContextCompat.getColor(applicationContext, R.color.tab_day_previous_number)
            val previousTabDescColor = ContextCompat.getColor(applicationContext, R.color.tab_day_previous_desc)

            if (adapter.getTabsDates().indexOf(day) == adapter.selectedTab?.toInt()) // First selected tab should always be "Today"
            {
                day_desc = resources.getString(R.string.today)
                dayNumber.setTypeface(dayNumber.typeface, Typeface.BOLD)

                dayDescription.setTypeface(dayDescription.typeface, Typeface.BOLD)
            } else if (adapter.getTabsDates().indexOf(day) < adapter.selectedTab!!) {
                dayNumber.setTextColor(previousTabNumberColor)
                dayDescription.setTextColor(previousTabDescColor)
            }

            dayNumber.text = day_number
            dayDescription.text = day_desc

            try {
                // A missing tab at this index throws here and is caught, leaving that tab without
                // a custom view.
                tab!!.customView = view
            } catch (e: NullPointerException) {
            }

        }
    }

    /**
     * Shows the filter button and wires its clicks.
     */
    fun initFabIcons() {

        val fab = findViewById<View>(R.id.fab_filter)
        fab.visibility = View.VISIBLE

        fabFilter.setOnClickListener {

            // The sheet opens only when the visible page's adapter has results, that page's
            // fragment is attached, and the sheet is not already showing; otherwise the tap does
            // nothing.
            if (matchesAdapter.hasResults() && activeFragment!!.isAdded && !searchFabFragment.isAdded) {

                searchFabFragment.show(supportFragmentManager, searchFabFragment.getTag())
            }//end outter IF
        }
        // A long press only shows a hint toast; returning true consumes the event.
        fabFilter.setOnLongClickListener { v ->
            Toast.makeText(v.context, resources.getString(R.string.toast_msg_fab_filters), Toast.LENGTH_SHORT).show()
            true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d("FabFilter", "onConfigurationChanged")
        // An open sheet is dismissed and shown again, so it is rebuilt for the new configuration.
        if (searchFabFragment.isAdded) {
            searchFabFragment.dismiss()
            searchFabFragment.show(supportFragmentManager, searchFabFragment.getTag())
        }
    }


    override fun beforeInitOrRemove() {
        Log.d(LOG_CAT, "beforeInitOrRemove()")
        // Builds the notification handler with the current intent, the billing manager and the
        // subscription state.
        NotificationHandler(this, intent, getBillingManager(), isMonthlySubscribed())
        RatingDialog(this).showWithThreshold()

    }

    override fun initAdsOrViews() {
        Log.d(LOG_CAT, "initAdsOrViews()")
        initBannerAdMob()
        initAdMobInterstitialAd()
    }

    /**
     * Applied when ads are to be removed: the visible page reloads its results, the ad helper is
     * switched to subscription mode, and the banner view is hidden.
     */
    override fun removeAdsOrViews() {

        val fragment = activeFragment

        // Retrieve stored filters
        if (fragment != null) fragment.refreshResults()

        // Disable Ads
        AdHelper.getInstance().setMonthlySubscription()

        // AdMob
        val adMobView = findViewById<View>(R.id.adMob_view)
        adMobView.visibility = View.GONE

    }

    /**
     * Adds one MatchesFragment per game day from TimeZoneHelper. Each fragment gets its day as a
     * "date" argument in ISO form with a zone offset (for example 2020-01-05T00:00:00+0000 when
     * the default zone is UTC). The page whose day string equals today's date becomes selectedTab.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        adapter = ViewPagerAdapter(supportFragmentManager)
        val matchDays = TimeZoneHelper.getGameDays()

        val todayDate = TimeZoneHelper.getDate()

        var i = 0
        for (gameDay in matchDays) {
            val bundle = Bundle()
            if (gameDay == todayDate) {
                adapter.selectedTab = i
            }
            // The counter is bumped after the comparison, so selectedTab holds the zero-based
            // index of today's page.
            i++
            val gameDayDate = SimpleDateFormat("yyyy-MM-dd").parse(gameDay)
            // Locale.ROOT keeps the digits and offset format independent of the device locale.
            bundle.putString("date", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).format(gameDayDate))

            val mFragment = MatchesFragment()
            mFragment.arguments = bundle
            adapter.addFragment(mFragment, gameDay)
        }

        // Today's tab is selected 100 ms later, once the adapter and tabs below are attached; the
        // run throws if no game day matched today or the tab is missing.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                val tab = tabLayout.getTabAt(adapter.selectedTab!!)
                tab!!.select()
            }
        }, 100)

        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // Tab callbacks are added after setupWithViewPager links the tabs to the pager.
        tabLayout.addOnTabSelectedListener(this)

    }

    /**
     * Opens the match details for the tapped id, passing the subscription state, then shows an
     * interstitial ad.
     */
    override fun onMatchResultClick(view: View, id: String) {
        Log.d(LOG_CAT, "onMatchResultClick($id)")
        val intent = Intent(this@MainActivity, MatchActivity::class.java)
        intent.putExtra("match_id", id)
        intent.putExtra("isMonthlySubscribedActive", isMonthlySubscribed())
        startActivity(intent)
        showInterstitial()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        Log.d(LOG_CAT, "onPageScrolled")
    }

    override fun onPageSelected(position: Int) {
        Log.d(LOG_CAT, "onPageSelected: $position")
    }

    override fun onPageScrollStateChanged(state: Int) {
        Log.d(LOG_CAT, "onPageScrollStateChanged")
    }


    override fun onTabSelected(tab: TabLayout.Tab) {
        Log.d(LOG_CAT, tab.text!!.toString())
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        Log.d(LOG_CAT, "onTabUnselected")
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        Log.d(LOG_CAT, "onTabReselected")
    }

    override fun onCloseAnimationEnd() {
        Log.d("FabFilter", "onCloseAnimationEnd: ")
    }

    override fun onOpenAnimationStart() {
        Log.d("FabFilter", "onOpenAnimationStart: ")
    }

    override fun onCloseAnimationStart() {
        Log.d("FabFilter", "onCloseAnimationStart: ")
    }

    override fun onOpenAnimationEnd() {
        Log.d("FabFilter", "onOpenAnimationEnd: ")
    }

    /**
     * Handles the filter sheet's result. The string "swiped_down" means the sheet was closed
     * without a choice and changes nothing. Any other result is taken as the filter map: a
     * non-empty map refreshes the visible page and switches the button to the active icon, and an
     * empty map resets the page and restores the plain icon.
     */
    override fun onResult(result: Any) {
        Log.d("FabFilter", "onResult: $result")
        if (result.toString().equals("swiped_down", ignoreCase = true)) {
            Log.d("FabFilter", "swiped_down :nothing to do")
        } else {
            appliedFilters = result as ArrayMap<String, ArrayList<String>>
            if (appliedFilters.size != 0) {

                // Display matches with active filters
                val fragment = activeFragment
                if (fragment != null) fragment.refreshResults()

                // Set filter icon as active
                fabFilter.setImageResource(R.drawable.ic_filters_on)
            } else if (appliedFilters.size == 0) {

                val fragment = activeFragment
                if (fragment != null) fragment.resetResults()

                // Set filter icon as inactive
                fabFilter.setImageResource(R.drawable.ic_filters)
            }
        }

    }


    /**
     * View click handler: resets the visible page's results and restores the plain filter icon.
     */
    fun onClickClearFilters(view: View) {
        val fragment = activeFragment
        if (fragment != null) fragment.resetResults()
        fabFilter.setImageResource(R.drawable.ic_filters)
    }

    override val layoutResId: Int
        get() = R.layout.activity_main

    /**
     * Finds the visible page's fragment by a tag built from the pager id and the current page
     * index; gives null when no fragment has that tag.
     */
    private val activeFragment: MatchesFragment?
        get() = supportFragmentManager
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.currentItem) as MatchesFragment?


    val matchesAdapter: MatchesAdapter
        get() = activeFragment!!.recyclerViewAdapter as MatchesAdapter
}
