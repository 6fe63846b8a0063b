/*
 * Checks a freshly launched MainActivity: the twelve day tabs, today's match rows, empty and
 * failing days, search, the filter bottom sheet and ad placement for a user without a
 * subscription. Rows are read as lists of their TextView texts through TestSupport. Within a row,
 * index 2 holds the home team, which is what teams() collects. The visible MatchesFragment is
 * found by its userVisibleHint, and this is how tests reach the empty state and refresh of
 * whichever day tab is selected. The expected team lists also fix the order in which today's
 * fixtures are shown.
 */
package com.zenraro.betanalyser

import android.graphics.Typeface
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import apiserver.ApiServer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.zenraro.betanalyser.activities.MainActivity
import com.zenraro.betanalyser.data.helper.TimeZoneHelper
import com.zenraro.betanalyser.fragments.MatchesFragment
import com.zenraro.betanalyser.fragments.SearchFabFragment
import com.zenraro.betanalyser.monetize.model.AdMobBannerAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** J2 day tabs and match list, J3 search, J4 filter, J12 ads. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Assigned in setUp after the AdHelper reset and the server start, so each test gets its own
     * activity.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestSupport.resetAdHelper()
        ApiServer.start()
        main = TestSupport.launchMain()
    }

    /**
     * Joins today's date with a UTC time and converts the result to the local zone in the given
     * format, so expectations follow the zone the tests run in. For example, "10:30" becomes
     * today's date at 10:30 UTC shown in local time.
     */
    private fun local(utcTime: String, format: String) =
        TimeZoneHelper.fromUTCtoLocalWithFormat(TimeZoneHelper.getDate() + " " + utcTime, format)

    /**
     * Resolves the colour resource to an int, so it can be compared with
     * TextView.currentTextColor.
     */
    private fun color(id: Int) = ContextCompat.getColor(main, id)

    /**
     * Only the children currently present in the list are searched. first throws
     * NoSuchElementException if no row contains the team.
     */
    private fun rowOf(team: String): View {
        val list = TestSupport.list(main)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { TestSupport.texts(it).contains(team) }
    }

    /**
     * Empty rows are skipped, so ad slots are left out and only home team names are returned.
     */
    private fun teams() = TestSupport.rows(main).filter { it.isNotEmpty() }.map { it[2] }

    /**
     * first throws if no MatchesFragment reports itself as visible.
     */
    private fun page() = main.supportFragmentManager.fragments.filterIsInstance<MatchesFragment>().first { it.userVisibleHint }

    @Test
    fun twelveDayTabsWithTodaySelectedListTodaysMatches() {
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(12, tabs.tabCount)
        // Index 7 of the twelve tabs is today, which leaves seven earlier days before it and four
        // later days after it.
        assertEquals(7, tabs.selectedTabPosition)
        val today = tabs.getTabAt(7)!!.customView!!.findViewById<TextView>(R.id.date_description)
        assertEquals("Today", today.text)
        assertEquals(Typeface.BOLD, today.typeface.style and Typeface.BOLD)
        val before = tabs.getTabAt(6)!!.customView!!.findViewById<TextView>(R.id.date_number)
        assertEquals(color(R.color.tab_day_previous_number), before.currentTextColor)
        val after = tabs.getTabAt(8)!!.customView!!.findViewById<TextView>(R.id.date_number)
        // Only earlier days use the previous-day number colour. The next day uses a different
        // colour.
        assertTrue(after.currentTextColor != color(R.color.tab_day_previous_number))

        assertEquals(listOf("Arsenal", "Real Madrid", "Bayern", "Juventus"), teams())
        val live = rowOf("Arsenal")
        // The live row shows the bare date in the time slot and the running minute as its status.
        assertEquals(listOf("England: Premier League", TimeZoneHelper.getDate(), "Arsenal", "Chelsea", "2 - 1", "67'"), TestSupport.texts(live))
        assertEquals(color(R.color.match_status_yellow), live.findViewById<TextView>(R.id.game_timestamp).currentTextColor)
        assertEquals(color(R.color.match_status_black), live.findViewById<TextView>(R.id.game_livescore).currentTextColor)
        val liveStatus = live.findViewById<TextView>(R.id.game_livescore)
        val liveBackground = live.findViewById<View>(R.id.game_livescore_bg)
        assertEquals(View.VISIBLE, liveBackground.visibility)
        assertTrue(liveStatus.width > 0 && liveStatus.height > 0)
        // Checks the laid-out sizes: the status background must be at least as large as the status
        // text it sits behind.
        assertTrue(liveBackground.width >= liveStatus.width && liveBackground.height >= liveStatus.height)
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.hometeam_red_card_1).visibility)
        // One home red card makes only the first icon visible. The second and the away icon stay
        // invisible but keep their space.
        assertEquals(View.INVISIBLE, live.findViewById<View>(R.id.hometeam_red_card_2).visibility)
        assertEquals(View.INVISIBLE, live.findViewById<View>(R.id.awayteam_red_card_1).visibility)
        assertEquals(listOf("Spain: La Liga", local("10:30", "yyyy-MM-dd HH:mm"), "Real Madrid", "Sevilla", "3 - 0", "Finished"),
            TestSupport.texts(rowOf("Real Madrid")))
        // A match that has not started shows only a local HH:mm, while the finished match above
        // shows the full local date and time.
        assertEquals(local("13:00", "HH:mm"), TestSupport.texts(rowOf("Bayern"))[4])
        assertEquals("Not started", TestSupport.texts(rowOf("Bayern"))[5])
        val postponed = rowOf("Juventus").findViewById<TextView>(R.id.game_livescore)
        assertEquals("Postponed", postponed.text)
        assertEquals(color(R.color.match_status_red), postponed.currentTextColor)
    }

    @Test
    fun aDayWithoutMatchesShowsNoGamesAndPullToRefreshReloads() {
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        TestSupport.idleUntil { page().view!!.findViewById<View>(R.id.empty_state_text).visibility == View.VISIBLE }
        assertEquals("No games to show", page().view!!.findViewById<TextView>(R.id.empty_state_text).text)

        // The loadFixtures log lines are counted before and after onRefresh. One extra line shows
        // that a pull-to-refresh triggers exactly one reload.
        val loads = ShadowLog.getLogsForTag("MatchesFragment").count { it.msg.startsWith("loadFixtures(") }
        page().onRefresh()
        TestSupport.settle()
        assertEquals(loads + 1, ShadowLog.getLogsForTag("MatchesFragment").count { it.msg.startsWith("loadFixtures(") })
    }

    @Test
    fun aFailingDayCallStopsTheLoaderAndAClosedScreenIgnoresIt() {
        // The finally block restarts the server even if an assertion fails.
        TestSupport.stopApiServer()
        try {
            main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
            TestSupport.idleUntil { page().view!!.findViewById<View>(R.id.empty_state_text).visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, page().view!!.findViewById<View>(R.id.empty_state_text).visibility)
            // A failing day call shows the empty state and hides the progress text.
            assertEquals(View.GONE, page().view!!.findViewById<View>(R.id.progress_bar_text).visibility)

            // This second activity is destroyed before its day call can finish, and settle then
            // runs the late callback. The only check is that nothing throws.
            val closed = Robolectric.buildActivity(MainActivity::class.java).setup()
            closed.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
            closed.pause().stop().destroy()
            TestSupport.settle()
        } finally {
            ApiServer.start()
        }
    }

    @Test
    fun searchNarrowsTheListToTeamLeagueOrCountryInAnyCase() {
        val search = main.findViewById<Toolbar>(R.id.tool_bar).menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("bAYer", false)
        // The query matches team, country or league regardless of case, and an empty query brings
        // back all four matches.
        assertEquals(listOf("Bayern"), teams())
        search.setQuery("spain", false)
        assertEquals(listOf("Real Madrid"), teams())
        search.setQuery("Premier", false)
        assertEquals(listOf("Arsenal"), teams())
        search.setQuery("", false)
        assertEquals(listOf("Arsenal", "Real Madrid", "Bayern", "Juventus"), teams())
    }

    private fun openFilter(): View {
        main.findViewById<View>(R.id.fab_filter).performClick()
        TestSupport.settle()
        // settle lets the sheet fragment attach. single throws if no sheet or more than one is
        // present.
        return main.supportFragmentManager.fragments.filterIsInstance<SearchFabFragment>().single().view!!
    }

    private fun choices(sheet: View, group: Int) = sheet.findViewById<LinearLayout>(group).let { layout ->
        (0 until layout.childCount).map { layout.getChildAt(it) as CheckBox }
    }

    private fun choose(sheet: View, group: Int, text: String) = choices(sheet, group).first { it.text == text }.performClick()

    /**
     * The resource id the FAB drawable was created from shows which filter icon is on screen.
     */
    private fun fabIcon() = shadowOf(main.findViewById<FloatingActionButton>(R.id.fab_filter).drawable).createdFromResId

    @Test
    fun theFilterSheetNarrowsTheListAndAnEmptyResultOffersClearFilters() {
        var sheet = openFilter()
        // Countries and leagues are listed in alphabetical order. Statuses keep their own fixed
        // order.
        assertEquals(listOf("England", "Europe", "Germany", "Spain"), choices(sheet, R.id.filter_countries).map { it.text })
        assertEquals(listOf("England - Premier League", "Europe - Champions League", "Spain - La Liga"),
            choices(sheet, R.id.filter_leagues).map { it.text })
        assertEquals(listOf("In play", "Not finished", "Finished", "Not started"), choices(sheet, R.id.filter_statuses).map { it.text })
        choose(sheet, R.id.filter_leagues, "Spain - La Liga")
        sheet.findViewById<View>(R.id.filter_apply).performClick()
        TestSupport.settle()
        assertEquals(listOf("Real Madrid"), teams())
        // Applying a league filter narrows the list and switches the FAB to the filters-on icon.
        assertEquals(R.drawable.ic_filters_on, fabIcon())

        sheet = openFilter()
        // Reopening the sheet shows the applied choices already checked.
        assertTrue(choices(sheet, R.id.filter_leagues).first { it.text == "Spain - La Liga" }.isChecked)
        choose(sheet, R.id.filter_statuses, "In play")
        sheet.findViewById<View>(R.id.filter_apply).performClick()
        TestSupport.settle()
        // Choices in different groups combine: La Liga together with In play matches nothing,
        // because the only La Liga match is finished.
        assertTrue(teams().isEmpty())
        val pageView = page().view!!
        assertEquals("No games match the filters", pageView.findViewById<TextView>(R.id.empty_state_text).text)
        val clear = pageView.findViewById<View>(R.id.clear_filters)
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        TestSupport.settle()
        // Clear filters restores all four matches and the plain filter icon.
        assertEquals(listOf("Arsenal", "Real Madrid", "Bayern", "Juventus"), teams())
        assertEquals(R.drawable.ic_filters, fabIcon())
    }

    @Test
    fun closingTheSheetWithoutApplyingChangesNothingAndLongPressGivesTheHint() {
        val sheet = openFilter()
        choose(sheet, R.id.filter_countries, "Germany")
        main.supportFragmentManager.fragments.filterIsInstance<SearchFabFragment>().single().dialog!!.cancel()
        TestSupport.settle()
        assertEquals(listOf("Arsenal", "Real Madrid", "Bayern", "Juventus"), teams())
        // Cancelling the sheet throws away unapplied choices. Only the apply button changes
        // appliedFilters.
        assertTrue(main.appliedFilters.isEmpty())

        main.findViewById<View>(R.id.fab_filter).performLongClick()
        assertEquals("Filter the matches of this day", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aNonSubscriberSeesTheBannerFeedBannersAndAnInterstitialEveryThirdMatchOpened() {
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adMob_view).visibility)
        val adapterItems = page().recyclerViewItems
        // The single in-feed banner sits at adapter index 3, after the first three matches.
        assertTrue(adapterItems[3] is AdMobBannerAd)
        assertEquals(1, adapterItems.count { it is AdMobBannerAd })

        // Each InterstitialAd log line counts one interstitial shown.
        val shown = { ShadowLog.getLogsForTag("InterstitialAd").size }
        rowOf("Arsenal").performClick()
        rowOf("Arsenal").performClick()
        assertEquals(0, shown())
        rowOf("Arsenal").performClick()
        // The first two match opens show no interstitial, and the third shows one.
        assertEquals(1, shown())
        // Opening a match also starts an activity.
        assertFalse(shadowOf(main).nextStartedActivity == null)
    }
}
