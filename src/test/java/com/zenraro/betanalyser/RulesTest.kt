/*
 * Checks, under Robolectric, the app's rules against the sample data file: AdHelper's interstitial
 * cycle, MatchHelper's status texts and colours, TimeZoneHelper's day list and UTC conversion,
 * MatchesAdapter's filters and search, and AdMobNative's banner slots. The matches are parsed
 * straight from the file with Gson, not through ApiServer, so their dates are not moved to today.
 * withLivescore makes a variant of a sample match by editing its JSON text. Each test starts from
 * a fresh AdHelper singleton and gets the default time zone back afterwards, because one test
 * changes it.
 */
package com.zenraro.betanalyser

import android.view.View
import androidx.collection.ArrayMap
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zenraro.betanalyser.data.adapter.MatchesAdapter
import com.zenraro.betanalyser.data.helper.AdHelper
import com.zenraro.betanalyser.data.helper.MatchHelper
import com.zenraro.betanalyser.data.helper.TimeZoneHelper
import com.zenraro.betanalyser.data.model.Match
import com.zenraro.betanalyser.monetize.model.AdMobBannerAd
import com.zenraro.betanalyser.monetize.nativeAds.AdMobNative
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.TimeZone

/** The rules the jobs rest on: ad cycle, match statuses, days and times, list filters, feed ad slots. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val defaultZone = TimeZone.getDefault()

    /** The sample data's matches, as the API hands them to the app. */
    private val matches: List<Match> = JsonParser().parse(File("stubs/apiserver/sample.json").readText())
        .asJsonObject.getAsJsonArray("matches").map { Gson().fromJson(it, Match::class.java) }

    /**
     * first throws NoSuchElementException when the sample data has no match with this id.
     */
    private fun match(id: Int) = matches.first { it.matchId == id }

    /**
     * The copy is made by editing Gson's JSON text, so a value changes only when the text holds
     * exactly this key and value with no space after the colon; otherwise the copy keeps the
     * sample's value.
     */
    private fun withLivescore(id: Int, started: Boolean, status: String) = Gson().fromJson(
        Gson().toJson(match(id)).replace("\"is_started\":${match(id).isStarted}", "\"is_started\":$started")
            .replace("\"status\":\"${match(id).livescore.status}\"", "\"status\":\"$status\""), Match::class.java)

    /**
     * AdHelper is a singleton, so without this a counter or subscription set in one test would
     * carry into the next.
     */
    @Before
    fun setUp() = TestSupport.resetAdHelper()

    @After
    fun tearDown() = TimeZone.setDefault(defaultZone)

    @Test
    fun interstitialsShowOnEveryThirdCallUntilSubscribed() {
        val helper = AdHelper.getInstance()
        // With the counter at 2, only calls 3 and 6 of six return true.
        helper.checkAdCounter = 2
        assertEquals(listOf(false, false, true, false, false, true), (1..6).map { helper.showAd() })
        // After a subscription, no call returns true.
        helper.setMonthlySubscription()
        assertEquals(listOf(false, false, false), (1..3).map { helper.showAd() })
    }

    @Test
    fun statusTextsAndColoursFollowTheMatchState() {
        assertEquals(listOf("67'", "Finished", "Not started", "Postponed"), listOf(101, 102, 103, 104).map { MatchHelper.getStatus(match(it)) })
        // Match 103 is expected to show "HT" even with is_started false, so the status string
        // counts and not only the started flag.
        assertEquals("HT", MatchHelper.getStatus(withLivescore(103, false, "HT")))
        assertEquals(listOf(R.color.match_status_yellow, R.color.match_status_yellow, R.color.match_status_white, R.color.match_status_red),
            listOf(101, 102, 103, 104).map { MatchHelper.getTimeOrScoreTextColor(match(it)) })
        // Marking 104 started with status POSTP turns its colour yellow, unlike the red of the
        // sample's 104.
        assertEquals(R.color.match_status_yellow, MatchHelper.getTimeOrScoreTextColor(withLivescore(104, true, "POSTP")))
        assertEquals(listOf(R.color.match_status_black, R.color.match_status_white, R.color.match_status_white, R.color.match_status_red),
            listOf(101, 102, 103, 104).map { MatchHelper.getStatusTextColor(match(it)) })
        assertEquals(listOf(R.color.match_status_yellow, R.color.match_status_white, R.color.match_status_white),
            listOf(101, 102, 103).map { MatchHelper.getMatchStatusTextColor(match(it)) })
        assertEquals(R.color.match_status_red, MatchHelper.getMatchStatusTextColor(withLivescore(101, true, "Abandoned")))
        // With a second argument of 2, first arguments 1 and 2 are expected visible and 3
        // invisible.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), (1..3).map { MatchHelper.getRedCardVisibility(it, 2) })
        assertEquals(View.INVISIBLE, MatchHelper.getStatusBackgroundVisibility(match(102)))
    }

    @Test
    fun daysRunFromAWeekBeforeTodayAndTimesTurnFromUtcToTheDeviceZone() {
        // Asia/Kolkata is UTC+5:30 with no daylight saving, so 23:00 UTC on the 10th becomes 04:30
        // on the 11th.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val days = TimeZoneHelper.getGameDays()
        // Twelve days with today at index 7: seven days before today and four after.
        assertEquals(12, days.size)
        assertEquals(TimeZoneHelper.getDate(), days[7])
        // Equal to its own sorted, de-duplicated copy, so the days are strictly ascending.
        assertEquals(days.sorted().distinct(), days)
        assertEquals("2026-01-11 04:30", TimeZoneHelper.fromUTCtoLocalWithFormat("2026-01-10 23:00", "yyyy-MM-dd HH:mm"))
    }

    /**
     * Each call wraps its own copy of the matches, so one adapter's filters never reach another.
     */
    private fun adapter() = MatchesAdapter(ArrayList<Any>(matches), app)

    private fun teams(items: List<Any>) = items.map { (it as Match).hometeam.name }

    @Test
    fun filtersKeepCountriesLeaguesAndStatusesAndSearchNarrowsTheLastFilter() {
        assertEquals(listOf("England", "Europe", "Germany", "Spain"), adapter().getUniqueCountryKeys())
        assertEquals(listOf("England - Premier League", "Europe - Champions League", "Spain - La Liga"), adapter().getUniqueLeaguesKeys())

        // A competition entry can be a lower-case country or a "Country - League" key, and a match
        // kept by either entry stays, in sample order.
        val byCompetition = ArrayMap<String, ArrayList<String>>().apply { put("competitions", arrayListOf("germany", "Spain - La Liga")) }
        assertEquals(listOf("Real Madrid", "Bayern", "Barcelona", "Leipzig"), teams(adapter().applyFilterArrayMap(byCompetition)))

        val byStatus = ArrayMap<String, ArrayList<String>>().apply { put("statuses", arrayListOf("Not started", "Not finished")) }
        // Arsenal appears under both status pairs, so a single match can satisfy more than one
        // status group.
        assertEquals(listOf("Arsenal", "Bayern", "Juventus", "Leipzig", "Everton"), teams(adapter().applyFilterArrayMap(byStatus)))
        val inPlay = ArrayMap<String, ArrayList<String>>().apply { put("statuses", arrayListOf("In play", "Finished")) }
        assertEquals(listOf("Arsenal", "Real Madrid", "Liverpool", "Barcelona", "Celtic"), teams(adapter().applyFilterArrayMap(inPlay)))
        // A second filter replaces the first instead of narrowing it: the result equals the status
        // filter alone.
        val refiltered = adapter()
        refiltered.applyFilterArrayMap(byCompetition)
        assertEquals(listOf("Arsenal", "Bayern", "Juventus", "Leipzig", "Everton"), teams(refiltered.applyFilterArrayMap(byStatus)))

        val filtered = adapter()
        filtered.applyFilterArrayMap(byCompetition)
        // Search is case-insensitive, also matches the league name ("la liga"), and each search
        // starts again from the last filter's result, not from the previous search.
        assertEquals(listOf("Bayern"), teams(filtered.applyFilterSearchText("BAY")))
        assertEquals(listOf("Real Madrid"), teams(filtered.applyFilterSearchText("madrid")))
        assertEquals(listOf("Real Madrid", "Barcelona"), teams(filtered.applyFilterSearchText("la liga")))
    }

    @Test
    fun feedBannersStandAfterEveryItemsPerAdMinusOneRows() {
        // AdMobNative inserts banners into this list in place, so later indices count the banners
        // already added.
        val items = ArrayList<Any>((1..10).map { matches[0] })
        AdMobNative(items, 5, app, null).initAds()
        // Ten rows with 5 per ad: four matches at 0 to 3, a banner at 4, four more at 5 to 8, a
        // banner at 9, and the last two matches at 10 and 11.
        assertEquals(listOf(4, 9), items.indices.filter { items[it] is AdMobBannerAd })
        val few = ArrayList<Any>((1..4).map { matches[0] })
        AdMobNative(few, 4, app, null).initAds()
        assertEquals(listOf(3), few.indices.filter { few[it] is AdMobBannerAd })
    }
}
