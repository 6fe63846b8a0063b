/*
 * Shows the analysis screen for one football match. The id arrives as a string intent extra, and
 * one Retrofit call fetches the match; everything drawn depends on its answer. onCreate shows a
 * progress state and starts the request. On success, onResponse stores the first returned Match in
 * the lateinit match field and calls initView, which binds views and calls setupView; setupView
 * fills the header, the form badges, the result tables and the bar, radar and odds charts. Every
 * drawing method reads the shared match field, so none may run before a successful response, and
 * banner ads are built only when the monthly-subscription flag is false.
 */
package com.zenraro.betanalyser.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.data.RadarDataSet
import com.github.mikephil.charting.data.RadarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.helper.MatchHelper
import com.zenraro.betanalyser.data.helper.TimeZoneHelper
import com.zenraro.betanalyser.data.model.ApiResponse
import com.zenraro.betanalyser.data.model.HistoryMatch
import com.zenraro.betanalyser.data.model.Match
import com.zenraro.betanalyser.data.remote.ApiUtils
import com.zenraro.betanalyser.data.remote.ZenraroService
import com.zenraro.betanalyser.views.AvgGoalValueFormatter
import com.zenraro.betanalyser.views.PercentValueFormatter
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Supplies BaseActivity with a layout id, a log tag and three ad hooks. In this class,
 * initAdsOrViews is called only from onCreate, and only when the subscription flag is false.
 */
class MatchActivity : BaseActivity() {

    /**
     * Taken from ApiUtils in onCreate before loadGameDetails dereferences it with !!, so it is
     * null only until onCreate runs.
     */
    private var zenraroService : ZenraroService? = null
    override var LOG_CAT: String = "MatchActivity"
    /**
     * Holds the parsed value of the ARG_MATCH_ID extra; it stays 0 only until onCreate parses it.
     */
    private var matchId: Int = 0

    /**
     * Read from the IS_MONTHLY_SUBSCRIBED extra, defaulting to false when absent. When true,
     * neither banner is created, and the flag is forwarded unchanged to StandingsActivity.
     */
    private var isMonthlySubscribedActive: Boolean = false
    /**
     * Cached in onCreate and used by createTableView to inflate one row per history match, so it
     * must be set before any table is built.
     */
    private var inflater: LayoutInflater? = null

    /**
     * These three views swap visibility as a group: onCreate shows the progress pair and hides the
     * card, and both network callbacks reverse that.
     */
    private var progressBar: ProgressBar? = null
    private var progressBarText: TextView? = null
    private var view_item_game: View? = null

    /**
     * Header views. They are nullable and assigned only in initView, which runs after a successful
     * response, so any access before then meets null.
     */
    private var homeTeam: TextView? = null
    private var homeTeamLogo: ImageView? = null
    private var visitorTeam: TextView? = null
    private var visitorTeamLogo: ImageView? = null
    private var eventTime: TextView? = null
    private var matchTimestamp: TextView? = null
    private var matchLivescore: TextView? = null
    private var leagueName: TextView? = null
    private var leagueFlag: ImageView? = null

    /**
     * Copied from match in initView and reused in every section title and as the radar dataset
     * labels, which the legend shows.
     */
    private var homer_name: String? = null
    private var visitor_name: String? = null
    private lateinit var toolbar: Toolbar

    /**
     * Form-tab tables, titles and charts, all bound in initView and then filled by setupView
     * through !!.
     */
    private var table_history_games_text: TextView? = null
    private var table_history_games: TableLayout? = null
    private var form_analysis: TextView? = null
    private var table_visitor_last_results_text: TextView? = null
    private var table_home_last_results_text: TextView? = null
    private var table_visitor_last_results: TableLayout? = null
    private var table_home_last_results: TableLayout? = null
    private var history: LinearLayout? = null
    private var home_goals_history: HorizontalBarChart? = null
    private var visitor_goals_history: HorizontalBarChart? = null
    private var over_under_1_5_text: TextView? = null
    private var over_1_5_chart: HorizontalBarChart? = null
    private var over_under_2_5_text: TextView? = null
    private var over_2_5_chart: HorizontalBarChart? = null
    private var goal_no_goal_text: TextView? = null
    private var goal_no_goal_chart: HorizontalBarChart? = null
    private var radar_chart: RadarChart? = null
    /**
     * Four red-card icons per side. They are lateinit, so reading any of them before initView has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var hometeam_red_card_1: ImageView
    private lateinit var hometeam_red_card_2: ImageView
    private lateinit var hometeam_red_card_3: ImageView
    private lateinit var hometeam_red_card_4: ImageView
    private lateinit var awayteam_red_card_1: ImageView
    private lateinit var awayteam_red_card_2: ImageView
    private lateinit var awayteam_red_card_3: ImageView
    private lateinit var awayteam_red_card_4: ImageView

    /**
     * Assigned only in onResponse after a successful, non-empty answer; every method that draws
     * content reads it.
     */
    private lateinit var match: Match

    /**
     * Stay null unless initBannerFirstAd or initBannerSecondAd ran, which is why the lifecycle
     * callbacks reach them through ?.
     */
    private var bannerFirstAd: AdView? = null
    private var bannerSecondAd: AdView? = null


    /**
     * Loads the banner set up by the base class through initBannerAdMob, then the first in-content
     * ad card.
     */
    override fun initAdsOrViews() {
        // include banner-admob-1
        initBannerAdMob()
        // include AdBaner Card-1
        initBannerFirstAd()

    }

    override fun removeAdsOrViews() {
        // nothings
    }

    override fun beforeInitOrRemove() {
        // nothings
    }

    /**
     * The layout resource this activity hands to BaseActivity through the overridden property.
     */
    override val layoutResId get() = R.layout.activity_match

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getStringExtra yields null when the extra is missing, and Integer.parseInt throws
        // NumberFormatException for null or non-numeric text. Callers must therefore send the id
        // as a decimal string: "1234" becomes 1234.
        val game_id_str = intent.getStringExtra(ARG_MATCH_ID)
        matchId = Integer.parseInt(game_id_str)

        isMonthlySubscribedActive = intent.getBooleanExtra(IS_MONTHLY_SUBSCRIBED, false)
        Log.d(LOG_CAT, "matchId: $matchId")
        Log.d(LOG_CAT, "isMonthlySubscribedActive: $isMonthlySubscribedActive")

        toolbar = findViewById(R.id.detail_toolbar)
        title = resources.getString(R.string.match_analysis)
        setSupportActionBar(toolbar)
        // Set up the action bar. The toolbar is set as the activity's app bar (action bar)
        supportActionBar?.run { setDisplayHomeAsUpEnabled(true) }

        zenraroService = ApiUtils.zenraroService
        inflater = layoutInflater
        progressBar = findViewById(R.id.progress_bar)
        progressBarText = findViewById(R.id.progress_bar_text)
        view_item_game = findViewById(R.id.view_item_game)
        // Until the response arrives, the card is INVISIBLE rather than GONE, so it keeps its
        // space while the progress views show.
        progressBar!!.visibility = View.VISIBLE
        progressBarText!!.visibility = View.VISIBLE
        view_item_game!!.visibility = View.INVISIBLE

        // enqueue returns at once, so the ad setup below runs before any match data exists;
        // nothing after this call in onCreate may read match.
        loadGameDetails(matchId)

        if (!isMonthlySubscribedActive) {
            // Admob : initAds
            initAdsOrViews()
        }

    } // end onCreate

    // Matches: Load Matches Details from API
    private fun loadGameDetails(game_id: Int) {
        // Asynchronous call. Retrofit on Android delivers both callbacks on the main thread, so
        // they may touch views directly.
        zenraroService!!.getMatchDetails(game_id)
            .enqueue(object : Callback<ApiResponse<Match>> {
                override fun onResponse(call: Call<ApiResponse<Match>>, response: Response<ApiResponse<Match>>) {

                    // The loading state is cleared for every HTTP answer, including error codes,
                    // before the status is checked. onFailure clears it the same way.
                    progressBar!!.visibility = View.GONE
                    progressBarText!!.visibility = View.GONE
                    view_item_game!!.visibility = View.VISIBLE

                    if (response.isSuccessful) {
                        // Only the first item of the response is shown. The body and its items
                        // must be non-null, or this line throws; an empty list leaves the card
                        // blank. The lateinit match is assigned here, so nothing that reads it
                        // may run before this point.
                        match = response.body()?.items!!.firstOrNull() ?: return
                        Log.d(LOG_CAT, "Match Details loaded successfully from API")
                        initView()
                    } else {
                        // A non-2xx answer is only logged. The card is shown but stays unfilled,
                        // match stays uninitialized, and no retry is made.
                        val statusCode = response.code()
                        Log.d(LOG_CAT, "Match Details failed to load from API with status : $statusCode")
                    }
                }

                // Covers network errors and failures to parse the body. The loading state clears
                // the same way, and no data is shown.
                override fun onFailure(call: Call<ApiResponse<Match>>, t: Throwable) {
                    progressBar!!.visibility = View.GONE
                    progressBarText!!.visibility = View.GONE
                    view_item_game!!.visibility = View.VISIBLE
                    Log.d(LOG_CAT, "Failed to get data from api Response" + t.message)
                }
            })
    } // end loadGameDetails

    /**
     * Binds every view once match exists, wires the standings button, then calls setupView. All
     * lookups must come before setupView, because it dereferences these fields with !!.
     */
    private fun initView() {

        homeTeam = findViewById(R.id.hometeam)
        homeTeamLogo = findViewById(R.id.hometeam_logo)
        visitorTeam = findViewById(R.id.awayteam)
        visitorTeamLogo = findViewById(R.id.awayteam_logo)

        eventTime = findViewById(R.id.event_time)
        matchTimestamp = findViewById(R.id.game_timestamp)
        matchLivescore = findViewById(R.id.game_livescore)
        leagueName = findViewById(R.id.league_name)
        leagueFlag = findViewById(R.id.league_flag)

        // form tab
        form_analysis = findViewById(R.id.form_analysis)
        table_history_games_text = findViewById(R.id.table_history_games_text)
        table_history_games = findViewById(R.id.table_history_games)
        table_visitor_last_results_text = findViewById(R.id.table_visitor_last_results_text)
        table_home_last_results_text = findViewById(R.id.table_home_last_results_text)
        table_visitor_last_results = findViewById(R.id.table_visitor_last_results)
        table_home_last_results = findViewById(R.id.table_home_last_results)
        history = findViewById(R.id.history)
        home_goals_history = findViewById(R.id.home_goals_history_chart)
        visitor_goals_history = findViewById(R.id.visitor_goals_history_chart)
        radar_chart = findViewById(R.id.radar_chart)
        over_under_1_5_text = findViewById(R.id.over_under_1_5_text)
        over_1_5_chart = findViewById(R.id.over_1_5_chart)
        over_under_2_5_text = findViewById(R.id.over_under_2_5_text)
        over_2_5_chart = findViewById(R.id.over_2_5_chart)
        goal_no_goal_text = findViewById(R.id.goal_no_goal_text)
        goal_no_goal_chart = findViewById(R.id.goal_no_goal_chart)

        hometeam_red_card_1 = findViewById(R.id.hometeam_red_card_1)
        hometeam_red_card_2 = findViewById(R.id.hometeam_red_card_2)
        hometeam_red_card_3 = findViewById(R.id.hometeam_red_card_3)
        hometeam_red_card_4 = findViewById(R.id.hometeam_red_card_4)
        awayteam_red_card_1 = findViewById(R.id.awayteam_red_card_1)
        awayteam_red_card_2 = findViewById(R.id.awayteam_red_card_2)
        awayteam_red_card_3 = findViewById(R.id.awayteam_red_card_3)
        awayteam_red_card_4 = findViewById(R.id.awayteam_red_card_4)

        homer_name = match.hometeam.name
        visitor_name = match.awayteam.name

        // The button is made visible only when the league has standings; otherwise its visibility
        // is left as the layout defines it.
        if (match.league.hasStandings) {
            // check if league have Standings
            // then set fab_standings FloatingActionButton
            val fab: FloatingActionButton = findViewById(R.id.fab)
            fab.visibility = View.VISIBLE
            // A click passes the fixture id, league id and name, country name, both team names and
            // the subscription flag to StandingsActivity, reading each value from match at click
            // time.
            fab.setOnClickListener {
                val mIntent = Intent(this@MatchActivity, StandingsActivity::class.java)
                mIntent.putExtra(IS_MONTHLY_SUBSCRIBED, isMonthlySubscribedActive)
                mIntent.putExtra(StandingsActivity.ARG_FIXTURE_ID, match.matchId)
                mIntent.putExtra(StandingsActivity.ARG_LEAGUE_ID, match.league.id)
                mIntent.putExtra(StandingsActivity.ARG_LEAGUE_NAME, match.league.name)
                mIntent.putExtra(StandingsActivity.ARG_COUNTRY_NAME, match.country.name)
                mIntent.putExtra(StandingsActivity.ARG_HOMETEAM, match.hometeam.name)
                mIntent.putExtra(StandingsActivity.ARG_AWAYTEAM, match.awayteam.name)
                startActivity(mIntent)
            }
            // Returning true consumes the long press, so the click listener does not also start
            // StandingsActivity.
            fab.setOnLongClickListener { v ->
                Toast.makeText(v.context, resources.getString(R.string.toast_msg_fab_standings), Toast.LENGTH_SHORT).show()
                true
            }
        } // end set fab_standings

        setupView()

    } // end initView()

    /**
     * Fills every section from match. Team logos and the league flag load from URLs made by
     * concatenating a Remote Config base string with the relative logo path stored in the match.
     */
    private fun setupView() {

        val assets_country_images_url = FirebaseRemoteConfig.getInstance().getString(ASSETS_COUNTRY_IMAGES_URL)
        val assets_team_images_url = FirebaseRemoteConfig.getInstance().getString(ASSETS_TEAM_IMAGES_URL)

        // header
        Glide.with(applicationContext)
                .load(assets_team_images_url + match.hometeam.logo)
                .apply(
                        RequestOptions()
                        .placeholder(R.drawable.empty_team_logo))
                .into(homeTeamLogo!!)
        // Team logos show the empty-logo placeholder while loading; the flag below has no
        // placeholder.
        Glide.with(applicationContext)
                .load(assets_team_images_url + match.awayteam.logo)
                .apply(
                        RequestOptions()
                        .placeholder(R.drawable.empty_team_logo))
                .into(visitorTeamLogo!!)
        Glide.with(applicationContext)
            .load(assets_country_images_url + match.country.logo)
            .into(leagueFlag!!)

        // Example: country "Spain" with league "La Liga" is shown as "Spain: La Liga".
        leagueName!!.text = match.country.name + ": " + match.league.name
        homeTeam!!.text = match.hometeam.name

        // home team wdl color
        val won_c = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_rectangle_won)
        val draw_c = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_rectangle_draw)
        val lost_c = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_rectangle_lost)
        val unknown_c = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_rectangle_unknown)
        // Five badge slots. Entry i of historyGamesDesc goes into slot i, so the list must hold at
        // most five entries; slots without an entry keep the visibility the layout gives them.
        val home_wdl_list = ArrayList<TextView>()
        home_wdl_list.add(findViewById(R.id.home_team_wdl_1))
        home_wdl_list.add(findViewById(R.id.home_team_wdl_2))
        home_wdl_list.add(findViewById(R.id.home_team_wdl_3))
        home_wdl_list.add(findViewById(R.id.home_team_wdl_4))
        home_wdl_list.add(findViewById(R.id.home_team_wdl_5))
        // home history games wdl: Won, Draw, Lost
        for ((i, result) in match.hometeam.historyGamesDesc.withIndex()) {
            home_wdl_list[i].visibility = View.VISIBLE
            home_wdl_list[i].text = result
            // "W", "D" and "L" select the won, draw and lost backgrounds. Any other text gets the
            // unknown background, and the text itself is always shown as received.
            when (result) {
                "W" -> home_wdl_list[i].background = won_c
                "D" -> home_wdl_list[i].background = draw_c
                "L" -> home_wdl_list[i].background = lost_c
                else -> home_wdl_list[i].background = unknown_c
            }
        }

        // visitor team wdl color
        val visitor_wdl_list = ArrayList<TextView>()
        visitor_wdl_list.add(findViewById(R.id.visitor_team_wdl_1))
        visitor_wdl_list.add(findViewById(R.id.visitor_team_wdl_2))
        visitor_wdl_list.add(findViewById(R.id.visitor_team_wdl_3))
        visitor_wdl_list.add(findViewById(R.id.visitor_team_wdl_4))
        visitor_wdl_list.add(findViewById(R.id.visitor_team_wdl_5))
        // visitor history games wdl: Won, Draw, Lost
        for ((i, result) in match.awayteam.historyGamesDesc.withIndex()) {
            visitor_wdl_list[i].visibility = View.VISIBLE
            visitor_wdl_list[i].text = result
            when (result) {
                "W" -> visitor_wdl_list[i].background = won_c
                "D" -> visitor_wdl_list[i].background = draw_c
                "L" -> visitor_wdl_list[i].background = lost_c
                else -> visitor_wdl_list[i].background = unknown_c
            }
        }

        // Team red cards
        var redcards = match.hometeam.redCards
        // For each icon, the slot number and the team's red-card count go to MatchHelper, which
        // returns that icon's visibility. The same four-slot pattern is repeated for the away team
        // with the reused variable.
        hometeam_red_card_1.visibility = MatchHelper.getRedCardVisibility(1, redcards)
        hometeam_red_card_2.visibility = MatchHelper.getRedCardVisibility(2, redcards)
        hometeam_red_card_3.visibility = MatchHelper.getRedCardVisibility(3, redcards)
        hometeam_red_card_4.visibility = MatchHelper.getRedCardVisibility(4, redcards)

        redcards = match.awayteam.redCards
        awayteam_red_card_1.visibility = MatchHelper.getRedCardVisibility(1, redcards)
        awayteam_red_card_2.visibility = MatchHelper.getRedCardVisibility(2, redcards)
        awayteam_red_card_3.visibility = MatchHelper.getRedCardVisibility(3, redcards)
        awayteam_red_card_4.visibility = MatchHelper.getRedCardVisibility(4, redcards)

        visitorTeam!!.text = match.awayteam.name
        // Finished matches show the local start date and time, and all others show the date only.
        // Both branches require startingAt to be non-null.
        if (match.isFinished) {
            eventTime?.text = TimeZoneHelper.fromUTCtoLocalWithFormat(
                    match.livescore.startingAt!!,
                    "yyyy-MM-dd HH:mm")
        } else {
            eventTime?.text = TimeZoneHelper.fromUTCtoLocalWithFormat(
                    match.livescore.startingAt!!,
                    "yyyy-MM-dd")
        }

        // MatchHelper returns a color resource id, which ContextCompat resolves to a color int
        // before it is applied.
        matchTimestamp!!.setTextColor(ContextCompat.getColor(applicationContext, MatchHelper.getTimeOrScoreTextColor(match)))
        matchTimestamp!!.text = MatchHelper.getTimeOrScore(match)

        matchLivescore!!.setTextColor(ContextCompat.getColor(applicationContext, MatchHelper.getMatchStatusTextColor(match)))
        matchLivescore!!.text = MatchHelper.getStatus(match)

        // form tab
        form_analysis!!.text = homer_name + " vs " + visitor_name + resources.getString(R.string.match_form)

        table_home_last_results_text!!.text = homer_name + resources.getString(R.string.match_last_results)
        // The flags (true, false) highlight the home team by name inside its own recent results.
        createTableView(table_home_last_results, match.hometeam.historyGames, true, false)

        val home_goals_title: TextView = findViewById(R.id.chart_home_goals_for_against_title)
        home_goals_title.text = homer_name + resources.getString(R.string.match_goals_against_for)

        table_visitor_last_results_text!!.text = visitor_name + resources.getString(R.string.match_last_results)
        createTableView(table_visitor_last_results, match.awayteam.historyGames, false, true)

        val visitor_goals_title: TextView = findViewById(R.id.chart_visitor_goals_for_against_title)
        visitor_goals_title.text = visitor_name + resources.getString(R.string.match_goals_against_for)

        // The value axis runs from 0 to 4, so averages for goals for and against scale against
        // four goals per game. A 2.0 average fills half the width.
        createHorizontalBarChart(
                home_goals_history,
                match.hometeam.goalsForAvgLastGames,
                "GF",
                match.hometeam.goalsAgainstAvgLastGames,
                "GA",
                4F,
                ContextCompat.getColor(applicationContext, R.color.chart_home_team), AvgGoalValueFormatter())

        createHorizontalBarChart(
                visitor_goals_history,
                match.awayteam.goalsForAvgLastGames,
                "GF",
                match.awayteam.goalsAgainstAvgLastGames,
                "GA",
                4F,
                ContextCompat.getColor(applicationContext, R.color.chart_visitor_team),
                AvgGoalValueFormatter())

        // history last games
        if (match.history.matches!!.size >= 2) {
            history!!.visibility = View.VISIBLE

            table_history_games_text!!.text = homer_name + " vs " + visitor_name + getString(R.string.match_last_history_results)
            // Both flags are false, so head-to-head rows keep the layout's text colors without any
            // highlight.
            createTableView(table_history_games, match.history.matches!!, false, false)

            // over 1.5
            over_under_1_5_text!!.text = homer_name + " vs " + visitor_name + getString(R.string.match_over_under_1_5)
            // Percentages use a maximum of 115, so a bar of 100 ends before the axis limit and its
            // value label, drawn above the bar, stays inside the axis range.
            createHorizontalBarChart(
                    over_1_5_chart,
                    match.history.over15,
                    "Over 1,5",
                    match.history.under15,
                    "Under 1,5",
                    115F,
                    ContextCompat.getColor(applicationContext, R.color.chart_no_team),
                    PercentValueFormatter())

            // over 2.5
            over_under_2_5_text!!.text = homer_name + " vs " + visitor_name + getString(R.string.match_over_under_2_5)
            createHorizontalBarChart(
                    over_2_5_chart,
                    match.history.over25,
                    "Over 2,5",
                    match.history.under25,
                    "Under 2,5",
                    115F,
                    ContextCompat.getColor(applicationContext, R.color.chart_no_team),
                    PercentValueFormatter())

            // goal // no_goal
            goal_no_goal_text!!.text = homer_name + " vs " + visitor_name + getString(R.string.match_goal_no_goal)
            createHorizontalBarChart(
                    goal_no_goal_chart,
                    match.history.ggoal,
                    "Goal",
                    match.history.nogoal,
                    "No Goal",
                    115F,
                    ContextCompat.getColor(applicationContext, R.color.chart_no_team),
                    PercentValueFormatter())

            // The second banner exists only inside this branch and only for non-subscribers, so
            // bannerSecondAd stays null in every other case.
            if (!isMonthlySubscribedActive) {
                initBannerSecondAd()
            }

        }

        // The radar and odds sections are drawn no matter how many history matches exist.
        createRadarChart()
        createOddChart()

        val tiptxt_title: TextView = findViewById(R.id.tip_text_title)
        tiptxt_title.text = homer_name + " vs " + visitor_name + getString(R.string.match_prediction)

        val tiptxt: TextView = findViewById(R.id.tip_text)
        tiptxt.text = match.prediction

    } // end setupView()

    /**
     * Appends one inflated row per history match and never clears the table first, so a second
     * call on the same table adds duplicate rows. isHome or isVisitor picks which team of the
     * current match is highlighted.
     */
    private fun createTableView(tableLayout: TableLayout?, historyMatchList: List<HistoryMatch>, isHome: Boolean, isVisitor: Boolean) {

        // text colors for the selected team and the other team
        val rowTextSelectedColor = ContextCompat.getColor(applicationContext, R.color.match_table_selected_team)
        val rowTextColor = ContextCompat.getColor(applicationContext, R.color.match_table_team)

        for (myData in historyMatchList) {
            // Inflated with no parent, so the row gets its layout params from the table when
            // addView attaches it.
            val row: TableRow = inflater!!.inflate(R.layout.list_table_row_result, null) as TableRow
            val home_team = myData.hometeamName
            val away_team = myData.awayteamName

            val date: TextView = row.findViewById(R.id.date)
            // time must be non-null. The "MMM d" pattern renders the local date as a short month
            // name and day number.
            date.text = TimeZoneHelper.fromUTCtoLocalWithFormat(myData.time!!, "MMM d")

            val home: TextView = row.findViewById(R.id.home_team)
            home.text = home_team
            home.ellipsize = TextUtils.TruncateAt.END

            val ls: TextView = row.findViewById(R.id.live_score)
            ls.text = myData.livescoreValue

            val away: TextView = row.findViewById(R.id.visitor_team)
            away.text = away_team
            away.ellipsize = TextUtils.TruncateAt.END

            // change color
            if (isHome) {
                // Names are compared by exact string equality. The matched side gets the selected
                // color and the other side the plain color; when neither side matches, both keep
                // the layout's colors.
                if (match.hometeam.name == myData.hometeamName) {
                    row.findViewById<TextView>(R.id.home_team).setTextColor(rowTextSelectedColor)
                    row.findViewById<TextView>(R.id.visitor_team).setTextColor(rowTextColor)
                } else if (match.hometeam.name == myData.awayteamName) {
                    row.findViewById<TextView>(R.id.visitor_team).setTextColor(rowTextSelectedColor)
                    row.findViewById<TextView>(R.id.home_team).setTextColor(rowTextColor)
                }
            }

            // If both flags were true, this block would run second and its colors would override
            // the home block's.
            if (isVisitor) {
                if (match.awayteam.name == myData.hometeamName) {
                    row.findViewById<TextView>(R.id.home_team).setTextColor(rowTextSelectedColor)
                    row.findViewById<TextView>(R.id.visitor_team).setTextColor(rowTextColor)
                } else if (match.awayteam.name == myData.awayteamName) {
                    row.findViewById<TextView>(R.id.visitor_team).setTextColor(rowTextSelectedColor)
                    row.findViewById<TextView>(R.id.home_team).setTextColor(rowTextColor)
                }
            }
            tableLayout!!.addView(row)
        }

    } // end createTableView()

    /**
     * Draws two one-bar datasets on a horizontal chart: valA at x = 1 labelled labelA, and valB at
     * x = 0 labelled labelB, both in the same color and formatter. Either value being null throws
     * at !!. Example: GF 1.6 and GA 0.8 with maximum 4 give bars at 40 and 20 percent of the
     * width.
     */
    private fun createHorizontalBarChart(
        chart: HorizontalBarChart?,
        valA: Float?,
        labelA: String,
        valB: Float?,
        labelB: String,
        maximumValue: Float,
        colorId: Int,
        formatter: IValueFormatter
    ) {
        val textColor = ContextCompat.getColor(applicationContext, R.color.chart_bar_text)

        val valsA = ArrayList<BarEntry>()
        valsA.add(BarEntry(1F, valA!!))
        val setA = BarDataSet(valsA, labelA)
        setA.valueFormatter = formatter
        setA.color = colorId

        val valsB = ArrayList<BarEntry>()
        valsB.add(BarEntry(0F, valB!!))
        val setB = BarDataSet(valsB, labelB)
        setB.valueFormatter = formatter
        setB.color = colorId

        val barData = BarData()
        barData.addDataSet(setA)
        barData.addDataSet(setB)
        // Bars sit one x unit apart, so a width of 0.8 leaves a 0.2 gap between them.
        barData.barWidth = 0.8f
        barData.setValueTextSize(12f)
        barData.setValueTextColor(textColor)

        val xAxis: XAxis = chart!!.xAxis
        xAxis.setLabelCount(2)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.textSize = 12F
        xAxis.textColor = Color.WHITE
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setDrawLabels(true)

        // bar A sits at x = 1, bar B at x = 0
        val labels = IAxisValueFormatter { value, _ -> if (value.toInt() == 1) labelA else labelB }
        // The axis value is truncated to an integer, so only 1 maps to labelA, and 0 or any other
        // position maps to labelB.
        xAxis.valueFormatter = labels

        chart.data = barData
        chart.setTouchEnabled(false)
        chart.setScaleEnabled(false)
        chart.description.isEnabled = false
        // Both value axes are hidden and share the same 0 to maximumValue range, so these limits
        // only set how far the bars can extend.
        chart.axisLeft.axisMinimum = 0f
        chart.axisLeft.axisMaximum = maximumValue
        chart.axisLeft.isEnabled = false

        chart.axisRight.setDrawGridLines(true)
        chart.axisRight.setDrawLabels(true)
        chart.axisRight.axisMinimum = 0f
        chart.axisRight.axisMaximum = maximumValue
        chart.axisRight.isEnabled = false

        chart.xAxis.setDrawGridLines(false)
        chart.setFitBars(true)

        val l: Legend = chart.legend
        l.isEnabled = false

        chart.setDrawValueAboveBar(true)
        // Bars grow over 2500 ms, and invalidate asks the chart to redraw with the new data.
        chart.animateY(2500)
        chart.invalidate()

    } // end createHorizontalBarChart()

    /**
     * Styles the web, loads both teams' data through setRadarChartData, then sets up the axis
     * labels and legend. Touch is disabled inside setRadarChartData, so the chart is display-only.
     */
    fun createRadarChart() {
        radar_chart!!.description.isEnabled = false
        radar_chart!!.webLineWidth = 1f
        radar_chart!!.webColor = Color.LTGRAY
        radar_chart!!.webLineWidthInner = 1f
        radar_chart!!.webColorInner = Color.GRAY
        radar_chart!!.webAlpha = 100
        setRadarChartData()

        val xAxis: XAxis = radar_chart!!.xAxis
        xAxis.textSize = 10F
        xAxis.yOffset = 0F
        xAxis.xOffset = 0F
        xAxis.valueFormatter = object : IAxisValueFormatter {

            // The label array is read once, when the formatter is created.
            private val mActivities = resources.getStringArray(R.array.radar_chart_values)

            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                // The index wraps by modulo: with five labels, position 5 shows label 0 and
                // position 6 shows label 1.
                return mActivities[value.toInt() % mActivities.size]
            }
        }
        xAxis.textColor = Color.WHITE
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        val yAxis: YAxis = radar_chart!!.yAxis
        yAxis.setLabelCount(7, false)
        yAxis.textSize = 12f
        yAxis.axisMinimum = 0f
        yAxis.setDrawLabels(false)

        val l: Legend = radar_chart!!.legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.xEntrySpace = 7f
        l.yEntrySpace = 5f
        l.textColor = Color.WHITE
        radar_chart!!.setExtraTopOffset(10f)
        radar_chart!!.setExtraBottomOffset(35f)

    } // end createRadarChart()

    /**
     * Each team gets five entries in the fixed order won, draw, lost, strength, weakness, so entry
     * i sits on radar axis i. Every field is read with !!, so any null value throws.
     */
    protected fun setRadarChartData() {

        val ht_entries = ArrayList<RadarEntry>()
        val at_entries = ArrayList<RadarEntry>()

        ht_entries.add(RadarEntry(match.hometeam.radarChart.won!!))
        ht_entries.add(RadarEntry(match.hometeam.radarChart.draw!!))
        ht_entries.add(RadarEntry(match.hometeam.radarChart.lost!!))
        ht_entries.add(RadarEntry(match.hometeam.radarChart.strength!!))
        ht_entries.add(RadarEntry(match.hometeam.radarChart.weakness!!))

        at_entries.add(RadarEntry(match.awayteam.radarChart.won!!))
        at_entries.add(RadarEntry(match.awayteam.radarChart.draw!!))
        at_entries.add(RadarEntry(match.awayteam.radarChart.lost!!))
        at_entries.add(RadarEntry(match.awayteam.radarChart.strength!!))
        at_entries.add(RadarEntry(match.awayteam.radarChart.weakness!!))

        val setHt = RadarDataSet(ht_entries, homer_name)
        setHt.color = ContextCompat.getColor(applicationContext, R.color.chart_home_team)
        setHt.fillColor = ContextCompat.getColor(applicationContext, R.color.chart_home_team)
        setHt.setDrawFilled(true)
        // An alpha of 180 out of 255 keeps each fill partly transparent, so the area where the two
        // teams overlap stays visible.
        setHt.fillAlpha = 180
        setHt.lineWidth = 2f
        setHt.isDrawHighlightCircleEnabled = true
        setHt.setDrawHighlightIndicators(false)

        val setAt = RadarDataSet(at_entries, visitor_name)
        setAt.color = ContextCompat.getColor(applicationContext, R.color.chart_visitor_team)
        setAt.fillColor = ContextCompat.getColor(applicationContext, R.color.chart_visitor_team)
        setAt.setDrawFilled(true)
        setAt.fillAlpha = 180
        setAt.lineWidth = 2f
        setAt.isDrawHighlightCircleEnabled = true
        setAt.setDrawHighlightIndicators(false)

        val allSets = ArrayList<RadarDataSet>()
        allSets.add(setHt)
        allSets.add(setAt)

        val data = RadarData(allSets)
        // Values are not printed on the web; only the filled shapes and the legend show.
        data.setDrawValues(false)
        radar_chart!!.setTouchEnabled(false)
        radar_chart!!.data = data
        radar_chart!!.animateXY(
                2500, 2500,
                Easing.EasingOption.EaseInOutQuad,
                Easing.EasingOption.EaseInOutQuad)
        radar_chart!!.invalidate()

    } // end setRadarChartData()

    /**
     * The card is hidden when odd1 is null, and only odd1 is checked. Otherwise the three odd
     * texts are shown above a bar chart of rate1, rateX and rate2.
     */
    private fun createOddChart() {
        val cardview_odds: CardView = findViewById(R.id.cardview_odds)
        if (match.odds.odd1 == null) {
            cardview_odds.visibility = View.GONE
            return
        } else {
            cardview_odds.visibility = View.VISIBLE

            val odd_chart: BarChart = findViewById(R.id.odd_chart)
            val odd_chart_text: TextView = findViewById(R.id.odd_chart_text)
            val odd1: TextView = findViewById(R.id.odd_1)
            val odd2: TextView = findViewById(R.id.odd_2)
            val oddX: TextView = findViewById(R.id.odd_X)
            odd_chart_text.text = homer_name + " vs " + visitor_name + resources.getString(R.string.match_odds_rate)
            odd1.text = match.odds.odd1
            odd2.text = match.odds.odd2
            oddX.text = match.odds.oddX
            val valsHtGA = ArrayList<BarEntry>()
            // The rates become bar heights at x = 0, 1 and 2 and are printed through
            // PercentValueFormatter.
            valsHtGA.add(BarEntry(0F, match.odds.rate1))
            valsHtGA.add(BarEntry(1F, match.odds.rateX))
            valsHtGA.add(BarEntry(2F, match.odds.rate2))

            val setHtGA = BarDataSet(valsHtGA, "Odds Rate")
            setHtGA.valueFormatter = PercentValueFormatter()
            // One color per bar, in x order, each chosen by comparing that outcome's rate with the
            // other two.
            setHtGA.setColors(
                    getChartBarColor("1"),
                    getChartBarColor("X"),
                    getChartBarColor("2"))

            val dataSets = ArrayList<BarDataSet>()
            dataSets.add(setHtGA)
            val barData = BarData(dataSets)
            barData.barWidth = 0.9f
            barData.setValueTextSize(10f)
            barData.setValueTextColor(Color.WHITE)

            odd_chart.data = barData

            val xAxis: XAxis = odd_chart.xAxis
            xAxis.setLabelCount(3)
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.textSize = 10F
            xAxis.textColor = Color.WHITE
            xAxis.setDrawAxisLine(false)
            xAxis.setDrawGridLines(false)
            xAxis.setDrawLabels(true)
            // bars at x = 0, 1, 2 stand for the outcomes 1, X and 2
            xAxis.valueFormatter = IAxisValueFormatter { value, _ ->
                when (value.toInt()) {
                    0 -> "1"
                    1 -> "X"
                    else -> "2"
                }
            }

            val yAxis: YAxis = odd_chart.axisLeft
            yAxis.isEnabled = true
            yAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
            yAxis.textColor = ContextCompat.getColor(applicationContext, R.color.chart_no_team)
            // spaceTop adds 15 percent of the range above the tallest bar, leaving room for the
            // value labels drawn above the bars.
            yAxis.spaceTop = 15f
            yAxis.axisMinimum = 0f

            odd_chart.axisRight.setDrawGridLines(false)
            odd_chart.axisRight.isEnabled = false
            odd_chart.setDrawBarShadow(false)
            odd_chart.setDrawValueAboveBar(true)
            odd_chart.description.isEnabled = false
            odd_chart.setPinchZoom(false)
            odd_chart.setDrawGridBackground(false)
            odd_chart.setFitBars(true)

            val l: Legend = odd_chart.legend
            l.isEnabled = false

            odd_chart.setTouchEnabled(false)
            odd_chart.setScaleEnabled(false)
            odd_chart.setDrawValueAboveBar(true)
            odd_chart.animateY(2500)
            odd_chart.invalidate()

        }

    } // end createOddChart()

    /**
     * An outcome is green when its rate is strictly the highest, red when strictly the lowest, and
     * orange otherwise. Example: rates 50/30/20 give green, orange, red for 1, X, 2, and ties such
     * as 40/40/20 give orange, orange, red.
     */
    protected fun getChartBarColor(value: String): Int {
        if (value == "1") {
            when {
                match.odds.rate1 > match.odds.rateX && match.odds.rate1 > match.odds.rate2 -> {
                    // Odd 1 GREEN
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_green)
                }
                match.odds.rate1 < match.odds.rateX && match.odds.rate1 < match.odds.rate2 -> {
                    // Odd 1 RED
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_red)
                }
                else -> {
                    // Odd 1 ORANGE
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_orange)
                }
            }
        } else if (value == "X") {
            when {
                match.odds.rateX > match.odds.rate1 && match.odds.rateX > match.odds.rate2 -> {
                    // Odd X GREEN
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_green)
                }
                match.odds.rateX < match.odds.rate1 && match.odds.rateX < match.odds.rate2 -> {
                    // Odd X RED
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_red)
                }
                else -> {
                    // Odd X ORANGE
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_orange)
                }
            }
        } else if (value == "2") {
            when {
                match.odds.rate2 > match.odds.rateX && match.odds.rate2 > match.odds.rate1 -> {
                    // Odd 2 GREEN
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_green)
                }
                match.odds.rate2 < match.odds.rateX && match.odds.rate2 < match.odds.rate1 -> {
                    // Odd 2 RED
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_red)
                }
                else -> {
                    // Odd 2 ORANGE
                    return ContextCompat.getColor(applicationContext, R.color.chart_odd_orange)
                }
            }

        }
        // Reached only for strings other than "1", "X" and "2"; the value 0 is a fully transparent
        // color int. This class passes only those three strings.
        return 0
    } // end getChartBarColor()

    /**
     * The Up arrow finishes this activity instead of navigating to a declared parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button; close this screen.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each banner is paused only if it was created, and ads pause before the base class handles
     * the pause.
     */
    override fun onPause() {
        Log.d(LOG_CAT, "onPause")
        bannerFirstAd?.pause()
        bannerSecondAd?.pause()
        super.onPause()
    }

    /**
     * Releases each AdView that was created before the activity is torn down.
     */
    override fun onDestroy() {
        bannerFirstAd?.destroy()
        bannerSecondAd?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        bannerFirstAd?.resume()
        bannerSecondAd?.resume()
        super.onResume()
    }

    // AdMob : func initialization 2 Ad-Card
    private fun initBannerFirstAd() {
        Log.d(LOG_CAT, "initBannerFirstAd")

        val card_view_ad_1: View = findViewById(R.id.game_card_view_ad_1)
        card_view_ad_1.visibility = View.VISIBLE

        // Request for Ads
        val adRequest = AdRequest.Builder().build()

        // Initiate a generic request to load bannerFirstAd object.
        bannerFirstAd = AdView(baseContext)
        bannerFirstAd?.adUnitId = firebaseRemoteConfig.getString(ADMOB_BANNER_MATCH_FIRST)
        bannerFirstAd?.adSize = AdSize.MEDIUM_RECTANGLE
        bannerFirstAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (findViewById<View>(R.id.ad_container_1).visibility == View.GONE) {
                    findViewById<View>(R.id.ad_container_1).visibility = View.VISIBLE
                }
            }
        }
        // Add the bannerFirstAd to the view.
        val ad_container: RelativeLayout = findViewById(R.id.ad_container_1)
        ad_container.addView(bannerFirstAd)
        // Start loading the bannerFirstAd in the background.
        bannerFirstAd?.loadAd(adRequest)
    }

    /**
     * Follows the same steps as the first banner, with a FULL_BANNER size and ad_container_2. It
     * is called only from setupView, when the head-to-head history holds two or more matches and
     * the user is not subscribed.
     */
    private fun initBannerSecondAd() {
        Log.d(LOG_CAT, "initBannerSecondAd")

        val card_view_ad_2: View = findViewById(R.id.game_card_view_ad_2)
        card_view_ad_2.visibility = View.VISIBLE

        // Request for Ads
        val adRequest = AdRequest.Builder().build()

        // Initiate a generic request to load bannerSecondAd object.
        bannerSecondAd = AdView(baseContext)
        bannerSecondAd?.adUnitId = firebaseRemoteConfig.getString(ADMOB_BANNER_MATCH_SECOND)
        bannerSecondAd?.adSize = AdSize.FULL_BANNER
        bannerSecondAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (findViewById<View>(R.id.ad_container_2).visibility == View.GONE) {
                    findViewById<View>(R.id.ad_container_2).visibility = View.VISIBLE
                }
            }
        }
        // Add the bannerSecondAd to the view.
        val ad_container: RelativeLayout = findViewById(R.id.ad_container_2)
        ad_container.addView(bannerSecondAd)
        // Start loading the bannerSecondAd in the background.
        bannerSecondAd?.loadAd(adRequest)
    }

    /**
     * The first two constants are the intent-extra keys this screen reads, and ARG_MATCH_ID must
     * carry a string value. The rest are Remote Config keys for the two ad unit ids and the two
     * image base strings.
     */
    companion object {
        const val ARG_MATCH_ID = "match_id"
        const val IS_MONTHLY_SUBSCRIBED = "isMonthlySubscribedActive"
        private const val ADMOB_BANNER_MATCH_FIRST = "admob_banner_match_first"
        private const val ADMOB_BANNER_MATCH_SECOND = "admob_banner_match_second"
        private const val ASSETS_COUNTRY_IMAGES_URL = "assets_country_images_url_v2"
        private const val ASSETS_TEAM_IMAGES_URL = "assets_team_images_url_v2"
    }

}
