/*
 * Robolectric tests for the match details and standings screens, run against the local ApiServer,
 * which setUp starts after resetting the ad helper. Each test opens a screen through an intent or
 * from the main list. It waits with TestSupport.idleUntil until a view shows that loading has
 * finished, then checks texts, colors, drawables, chart data and the intents that taps start. The
 * odds coloring rule is driven directly through reflection on MatchActivity's private match field
 * and getChartBarColor. The two chart formatters are called plainly.
 */
package com.zenraro.betanalyser

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import apiserver.ApiServer
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.utils.ViewPortHandler
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.zenraro.betanalyser.activities.MatchActivity
import com.zenraro.betanalyser.activities.StandingsActivity
import com.zenraro.betanalyser.fragments.StandingsFragment
import com.zenraro.betanalyser.data.model.Match
import com.zenraro.betanalyser.views.AvgGoalValueFormatter
import com.zenraro.betanalyser.views.PercentValueFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J5 match details and J6 standings, with the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test starts from a reset ad helper and a running server. The failure test stops
        // the server and starts it again in its finally block.
        TestSupport.resetAdHelper()
        ApiServer.start()
    }

    /**
     * Colors are compared as resolved ARGB ints, because text views and color drawables report
     * resolved values, not resource ids.
     */
    private fun color(id: Int) = ContextCompat.getColor(app, id)

    private fun openMatch(id: String): MatchActivity {
        val intent = Intent(app, MatchActivity::class.java).putExtra("match_id", id)
        val activity = Robolectric.buildActivity(MatchActivity::class.java, intent).setup().get()
        // The game card turns visible once the details have been applied to the screen, so the
        // checks wait for that.
        TestSupport.idleUntil { activity.findViewById<View>(R.id.view_item_game).visibility == View.VISIBLE }
        TestSupport.settle()
        return activity
    }

    private fun text(activity: MatchActivity, id: Int) = activity.findViewById<TextView>(id)

    /**
     * Returns every child row, so the sizes asserted below count all rows the screen added to the
     * table.
     */
    private fun table(activity: MatchActivity, id: Int) = activity.findViewById<TableLayout>(id).let { table ->
        (0 until table.childCount).map { table.getChildAt(it) as ViewGroup }
    }

    /**
     * Robolectric records which drawable resource a background came from, so badge styles can be
     * compared by resource id.
     */
    private fun background(view: View) = shadowOf(view.background).createdFromResId

    @Test
    fun tappingTheRichMatchShowsItsWholeAnalysis() {
        // Opens the match the way a user does, by tapping the main list row that shows Arsenal.
        // TestSupport.follow then picks up the activity that the tap started.
        val main = TestSupport.launchMain()
        val list = TestSupport.list(main)
        (0 until list.childCount).map { list.getChildAt(it) }.first { TestSupport.texts(it).contains("Arsenal") }.performClick()
        val match = TestSupport.follow(main) as MatchActivity
        TestSupport.idleUntil { match.findViewById<View>(R.id.view_item_game).visibility == View.VISIBLE }
        TestSupport.settle()

        assertEquals("England: Premier League", text(match, R.id.league_name).text)
        assertEquals("Arsenal", text(match, R.id.hometeam).text)
        assertEquals("Chelsea", text(match, R.id.awayteam).text)
        // For this live match the timestamp field shows the score and the livescore field shows
        // the minute, in the yellow status color.
        assertEquals("2 - 1", text(match, R.id.game_timestamp).text)
        assertEquals(color(R.color.match_status_yellow), text(match, R.id.game_timestamp).currentTextColor)
        assertEquals("67'", text(match, R.id.game_livescore).text)
        assertEquals(View.VISIBLE, match.findViewById<View>(R.id.hometeam_red_card_1).visibility)
        assertEquals(View.INVISIBLE, match.findViewById<View>(R.id.awayteam_red_card_1).visibility)
        // Each result letter gets its own badge drawable. The visitor has three past games, so its
        // fourth badge is gone.
        assertEquals(listOf("W", "D", "L"), listOf(R.id.home_team_wdl_1, R.id.home_team_wdl_2, R.id.home_team_wdl_3).map { text(match, it).text })
        assertEquals(R.drawable.rounded_rectangle_won, background(text(match, R.id.home_team_wdl_1)))
        assertEquals(R.drawable.rounded_rectangle_draw, background(text(match, R.id.home_team_wdl_2)))
        assertEquals(R.drawable.rounded_rectangle_lost, background(text(match, R.id.home_team_wdl_3)))
        assertEquals(View.GONE, text(match, R.id.visitor_team_wdl_4).visibility)

        val homeResults = table(match, R.id.table_home_last_results)
        assertEquals(5, homeResults.size)
        // The analysed team is highlighted wherever it played: as the home side in the first row
        // and as the visitor in the second.
        assertEquals(color(R.color.match_table_selected_team), (homeResults[0].findViewById<TextView>(R.id.home_team)).currentTextColor)
        assertEquals(color(R.color.match_table_selected_team), (homeResults[1].findViewById<TextView>(R.id.visitor_team)).currentTextColor)
        assertEquals(3, table(match, R.id.table_visitor_last_results).size)
        val goals = match.findViewById<HorizontalBarChart>(R.id.home_goals_history_chart)
        val goalsFor = goals.data!!.dataSets[0]
        // The goals-for label uses one decimal, as AvgGoalValueFormatter prints.
        assertEquals("2.2", goals.valueText(goalsFor, goalsFor.entries[0], 0))

        assertEquals(View.VISIBLE, match.findViewById<View>(R.id.history).visibility)
        assertEquals(3, table(match, R.id.table_history_games).size)
        val over15 = match.findViewById<HorizontalBarChart>(R.id.over_1_5_chart)
        // Over and under are separate data sets in one chart, so their labels, 67% and 33%, add up
        // to 100.
        assertEquals(listOf("67%", "33%"), over15.data!!.dataSets.mapIndexed { i, set -> over15.valueText(set, set.entries[0], i) })
        assertTrue(match.findViewById<HorizontalBarChart>(R.id.goal_no_goal_chart).data != null)
        val radar = match.findViewById<RadarChart>(R.id.radar_chart)
        // One radar data set per team, labelled with the team name, home first.
        assertEquals(listOf("Arsenal", "Chelsea"), radar.data!!.dataSets.map { it.label })
        assertEquals(listOf(60f, 20f, 20f, 75f, 30f), radar.data!!.dataSets[0].entries.map { it.y })

        assertEquals(View.VISIBLE, match.findViewById<View>(R.id.cardview_odds).visibility)
        assertEquals(listOf("1.85", "3.60", "4.20"), listOf(R.id.odd_1, R.id.odd_X, R.id.odd_2).map { text(match, it).text })
        val odds = match.findViewById<BarChart>(R.id.odd_chart).data!!.dataSets[0]
        // Bar colors are read per entry: index 0 for a home win, 1 for a draw, 2 for an away win.
        assertEquals(listOf(color(R.color.chart_odd_green), color(R.color.chart_odd_orange), color(R.color.chart_odd_red)),
            (0..2).map { odds.getColor(it) })
        assertEquals("Arsenal to win", text(match, R.id.tip_text).text)
        // A non-subscriber gets a banner in the first ad container and sees the second ad card.
        assertTrue((match.findViewById<ViewGroup>(R.id.ad_container_1)).getChildAt(0) is AdView)
        assertEquals(View.VISIBLE, match.findViewById<View>(R.id.game_card_view_ad_2).visibility)

        match.findViewById<View>(R.id.fab).performClick()
        // nextStartedActivity returns the intent the fab started without launching it, so its
        // extras can be checked.
        val standings = shadowOf(match).nextStartedActivity
        assertEquals(StandingsActivity::class.java.name, standings.component!!.className)
        // Fixture and league ids travel as int extras. A missing or differently typed extra would
        // read as the default 0 and fail these checks.
        assertEquals(101, standings.getIntExtra(StandingsActivity.ARG_FIXTURE_ID, 0))
        assertEquals(1, standings.getIntExtra(StandingsActivity.ARG_LEAGUE_ID, 0))
        assertEquals("Premier League", standings.getStringExtra(StandingsActivity.ARG_LEAGUE_NAME))
        assertEquals("England", standings.getStringExtra(StandingsActivity.ARG_COUNTRY_NAME))
        assertEquals("Arsenal", standings.getStringExtra(StandingsActivity.ARG_HOMETEAM))
        assertEquals("Chelsea", standings.getStringExtra(StandingsActivity.ARG_AWAYTEAM))

        // The toolbar's up item finishes the activity.
        shadowOf(match).clickMenuItem(android.R.id.home)
        assertTrue(match.isFinishing)
    }

    @Test
    fun aMatchWithoutOddsOrMeetingsHidesThoseSectionsAndTheStandingsButton() {
        // In the server's data, match 102 has no odds and no past meetings, so those cards and the
        // standings button must be gone.
        val match = openMatch("102")
        assertEquals("Real Madrid", text(match, R.id.hometeam).text)
        assertEquals("Finished", text(match, R.id.game_livescore).text)
        assertEquals(View.GONE, match.findViewById<View>(R.id.cardview_odds).visibility)
        assertEquals(View.GONE, match.findViewById<View>(R.id.history).visibility)
        assertEquals(View.GONE, match.findViewById<View>(R.id.fab).visibility)
    }

    @Test
    fun oddsBarsAreGreenForTheHighestRedForTheLowestAndOrangeForTies() {
        val activity = openMatch("103")
        // Serializes the activity's private match so that a copy with other rates can be built
        // from the JSON.
        val json = Gson().toJson(activity.javaClass.getDeclaredField("match").apply { isAccessible = true }.get(activity))
        // The regex replaces everything from "rate_1": up to the next closing brace. That removes
        // rate_x and rate_2 as well, so each replacement supplies all three. The rebuilt match is
        // put back by reflection, and the private getChartBarColor is called for "1", "X" and "2".
        val colors = { rates: String ->
            val tied = Gson().fromJson(json.replace(Regex("\"rate_1\":[^}]*"), rates), Match::class.java)
            activity.javaClass.getDeclaredField("match").apply { isAccessible = true }.set(activity, tied)
            val method = MatchActivity::class.java.getDeclaredMethod("getChartBarColor", String::class.java).apply { isAccessible = true }
            listOf("1", "X", "2").map { method.invoke(activity, it) as Int }
        }
        val green = color(R.color.chart_odd_green)
        val orange = color(R.color.chart_odd_orange)
        val red = color(R.color.chart_odd_red)
        // Highest rate green, lowest red, the middle one orange.
        assertEquals(listOf(green, orange, red), colors("\"rate_1\":60,\"rate_x\":22,\"rate_2\":18"))
        // Two outcomes tied for the highest are both orange, neither green, and the lowest stays
        // red.
        assertEquals(listOf(orange, orange, red), colors("\"rate_1\":40,\"rate_x\":40,\"rate_2\":20"))
        // Two outcomes tied for the lowest are both orange, neither red, and the highest stays
        // green.
        assertEquals(listOf(green, orange, orange), colors("\"rate_1\":50,\"rate_x\":25,\"rate_2\":25"))
    }

    @Test
    fun formattersShowWholePercentsAndOneDecimalAverages() {
        val entry = BarEntry(0f, 0f)
        // 62.5 rounds up to 63; 0.4 rounds down to 0.
        assertEquals("63%", PercentValueFormatter().getFormattedValue(62.5f, entry, 0, ViewPortHandler()))
        assertEquals("0%", PercentValueFormatter().getFormattedValue(0.4f, entry, 0, ViewPortHandler()))
        // 1.75 rounds to 1.8, and a whole number keeps one zero decimal.
        assertEquals("1.8", AvgGoalValueFormatter().getFormattedValue(1.75f, entry, 0, ViewPortHandler()))
        assertEquals("3.0", AvgGoalValueFormatter().getFormattedValue(3f, entry, 0, ViewPortHandler()))
    }

    private fun openStandings(fixture: Int, league: Int, country: String, name: String, home: String, away: String): StandingsActivity {
        val intent = Intent(app, StandingsActivity::class.java)
            .putExtra(StandingsActivity.ARG_FIXTURE_ID, fixture).putExtra(StandingsActivity.ARG_LEAGUE_ID, league)
            .putExtra(StandingsActivity.ARG_COUNTRY_NAME, country).putExtra(StandingsActivity.ARG_LEAGUE_NAME, name)
            .putExtra(StandingsActivity.ARG_HOMETEAM, home).putExtra(StandingsActivity.ARG_AWAYTEAM, away)
        val activity = Robolectric.buildActivity(StandingsActivity::class.java, intent).setup().get()
        // The two pages load separately, so the wait lasts until each page's progress bar is gone.
        TestSupport.idleUntil { pages(activity).all { it.view!!.findViewById<View>(R.id.progress_bar).visibility == View.GONE } }
        return activity
    }

    private fun pages(activity: StandingsActivity) = activity.supportFragmentManager.fragments.filterIsInstance<StandingsFragment>()

    /**
     * Skips child 0 of the table, so the row indexes used below count from the row after it.
     */
    private fun tableRows(activity: StandingsActivity, page: Int) =
        pages(activity)[page].view!!.findViewById<TableLayout>(R.id.table_standings).let { table ->
            (1 until table.childCount).map { table.getChildAt(it) as ViewGroup }
        }

    @Test
    fun standingsShowOverallAndFormTablesWithGroupsStripesAndTheTwoTeams() {
        val activity = openStandings(104, 4, "Europe", "Champions League", "Juventus", "Porto")
        assertEquals("Europe: Champions League", activity.title)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Overall", "Form"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val overall = tableRows(activity, 0)
        // Groups get rows of their own holding only the group name. Group A heads the table, and
        // Group B comes after Group A's two team rows.
        assertEquals(listOf("Group A"), TestSupport.texts(overall[0]))
        assertEquals(listOf("1.", "Inter", "6", "5", "0", "1", "14:4", "15"), TestSupport.texts(overall[1]))
        assertEquals(listOf("Group B"), TestSupport.texts(overall[3]))
        // Rows use two stripe colors. The rows of the match's two teams, Porto and Juventus here,
        // take the selected color instead and show the team name in bold.
        val stripe = { row: ViewGroup -> (row.findViewById<View>(R.id.standing_row).background as android.graphics.drawable.ColorDrawable).color }
        assertEquals(color(R.color.standings_row_one), stripe(overall[1]))
        assertEquals(color(R.color.standings_selected_row), stripe(overall[2]))
        assertEquals(color(R.color.standings_selected_row), stripe(overall[4]))
        assertEquals(color(R.color.standings_row_two), stripe(overall[5]))
        assertEquals(Typeface.BOLD, overall[2].findViewById<TextView>(R.id.standing_team).typeface.style)
        assertEquals("Porto", overall[2].findViewById<TextView>(R.id.standing_team).text)

        val form = tableRows(activity, 1)
        // Each form row shows the rank, the team and then the five form letters.
        assertEquals(listOf("1.", "Inter", "W", "W", "L", "W", "W"), TestSupport.texts(form[1]))
        assertEquals(listOf("2.", "Porto", "L", "W", "D", "W", "L"), TestSupport.texts(form[2]))
        assertEquals(listOf("1.", "Juventus", "W", "D", "W", "W", "D"), TestSupport.texts(form[4]))
        // A D in the form gets the draw badge, like the match screen's results.
        assertEquals(R.drawable.rounded_rectangle_draw, shadowOf(form[4].findViewById<View>(R.id.home_team_wdl_2).background).createdFromResId)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLeagueWithoutStandingsShowsTheEmptyState() {
        // In the server's data, this fixture's league has no standings.
        val activity = openStandings(102, 2, "Spain", "La Liga", "Real Madrid", "Sevilla")
        val page = pages(activity)[0].view!!
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.empty_state_text).visibility)
        // The table gets no rows at all when the standings are empty.
        assertEquals(0, page.findViewById<TableLayout>(R.id.table_standings).childCount)
    }

    @Test
    fun aFailingDetailsCallStopsTheLoader() {
        // With the server stopped, the details call fails. The progress bar and its text must
        // still end up hidden. Restarting the server in finally keeps the later tests unaffected.
        TestSupport.stopApiServer()
        try {
            val intent = Intent(app, MatchActivity::class.java).putExtra("match_id", "101")
            val match = Robolectric.buildActivity(MatchActivity::class.java, intent).setup().get()
            TestSupport.idleUntil { match.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
            assertEquals(View.GONE, match.findViewById<View>(R.id.progress_bar_text).visibility)
        } finally {
            ApiServer.start()
        }
    }
}
