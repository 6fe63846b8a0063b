/*
 * Shows a league standings table for one fixture, built from the first League the standings
 * request returns. It reads the fixture, team, league and type arguments when the view is created
 * and then starts the request. The table stays invisible until a response arrives, which hides the
 * progress views and shows either the empty state or the table. The type argument picks the
 * layout: "OVERALL" in any case gives the full stats table, and any other value gives the
 * recent-form table. Both layouts add group header rows, alternate row colors and highlight the
 * home and away teams.
 */
package com.zenraro.betanalyser.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.model.ApiResponse
import com.zenraro.betanalyser.data.model.League
import com.zenraro.betanalyser.data.model.Standing
import com.zenraro.betanalyser.monetize.fragments.AbstractFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * progressBar, progressBarText, emptyStateImage, emptyStateText and zenraroService are inherited
 * from AbstractFragment, and the network callbacks here write to them.
 */
class StandingsFragment : AbstractFragment() {

    companion object {
        const val LOG_CAT = "StandingsFragment"
        /**
         * Keys read in onCreateView; whoever creates this fragment must put its values under these
         * exact keys.
         */
        private const val ARG_FIXTURE_ID = "fixture_id"
        private const val ARG_LEAGUE_ID = "league_id"
        private const val ARG_HOMETEAM = "homeTeam"
        private const val ARG_AWAYTEAM = "awayTeam"
        private const val ARG_LEAGUE_NAME = "league_name"
        private const val ARG_COUNTRY_NAME = "country_name"
        private const val ARG_TYPE = "type"
    }

    /**
     * fixtureId and leagueId are null only when there are no arguments at all; a missing key gives
     * 0 instead.
     */
    private var fixtureId: Int? = null
    private var leagueId: Int? = null
    private var homeTeam: String? = null
    private var awayTeam: String? = null
    private var leagueName: String? = null
    private var countryName: String? = null
    /**
     * Picks the table layout in initView, so it must be non-null by the time a successful response
     * arrives.
     */
    private var type: String? = null
    /**
     * Found in onCreateView so it can be hidden, then found again from the current view in
     * initView.
     */
    private var standingsTable: TableLayout? = null
    /**
     * Holds the first League from the last successful response; null means there is nothing to
     * show, and both showEmptyStates and initView read it.
     */
    private var league: League? = null

    override fun getLayoutResId(): Int = R.layout.fragment_standings

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        standingsTable = view?.findViewById(R.id.table_standings)
        // INVISIBLE keeps the table's space but hides it until onResponse makes it visible; after
        // onFailure it stays hidden.
        standingsTable?.visibility = View.INVISIBLE

        this.fixtureId = arguments?.getInt(ARG_FIXTURE_ID, 0)
        this.leagueId = arguments?.getInt(ARG_LEAGUE_ID, 0)
        this.homeTeam = arguments?.getString(ARG_HOMETEAM)
        this.awayTeam = arguments?.getString(ARG_AWAYTEAM)
        this.leagueName = arguments?.getString(ARG_LEAGUE_NAME)
        this.countryName = arguments?.getString(ARG_COUNTRY_NAME)
        this.type = arguments?.getString(ARG_TYPE)

        Log.d(LOG_CAT, "fixtureId: $fixtureId")
        Log.d(LOG_CAT, "leagueId: $leagueId")
        Log.d(LOG_CAT, "homeTeam: $homeTeam")
        Log.d(LOG_CAT, "awayTeam: $awayTeam")
        Log.d(LOG_CAT, "leagueName: $leagueName")
        Log.d(LOG_CAT, "countryName: $countryName")
        Log.d(LOG_CAT, "type: $type")

        // The request is asynchronous, so onCreateView returns the view before any rows exist;
        // rows are added later from the callback.
        this.loadStandings(fixtureId)

        return view
    }

    private fun loadStandings(fixtureId: Int?) {
        // zenraroService comes from AbstractFragment and must be set before the view is created,
        // or this throws.
        zenraroService!!.getStandingsByFixtureId(fixtureId).enqueue(object : Callback<ApiResponse<League>?> {
            override fun onResponse(
                call: Call<ApiResponse<League>?>,
                response: Response<ApiResponse<League>?>
            ) {
                // Progress views are hidden and the table is made visible for error statuses too,
                // before isSuccessful is checked.
                progressBar!!.visibility = View.GONE
                progressBarText!!.visibility = View.GONE
                standingsTable!!.visibility = View.VISIBLE

                if (response.isSuccessful) {
                    Log.d(LOG_CAT, "Standings loaded successfully from API")
                    // Only the first League in the response is shown; an empty items list leaves
                    // league null, so only the empty state shows. A null body throws here.
                    league = response.body()!!.items!!.firstOrNull()
                    // showEmptyStates runs before initView so the empty state matches whether a
                    // League was found; initView runs only when league is non-null.
                    showEmptyStates()
                    if (league != null) initView()
                } else {
                    Log.d(
                        LOG_CAT,
                        "Standings failed to load from API with status : " + response.code()
                    )
                    // league is not touched on an error status, so it stays null unless an earlier
                    // response set it, and the empty state follows that value.
                    showEmptyStates()
                    // log non 200 response codes here
                    Crashlytics.log(response.code().toString())
                }
            }

            // Network or parsing failure: the progress views are hidden and the empty state is
            // shown.
            override fun onFailure(call: Call<ApiResponse<League>?>, t: Throwable) {
                progressBar!!.visibility = View.GONE
                progressBarText!!.visibility = View.GONE
                Log.d(
                    LOG_CAT,
                    "Standings to get data from api Response"
                            + t.message
                )
                showEmptyStates()
                // log failure to load from api
                Crashlytics.logException(t)
            }
        })
    }

    override fun loadMatches() {
        // not used in this fragment
    }

    private fun initView() {
        // The response may arrive after the fragment is detached or its view is destroyed (for
        // example on the back stack); the checks guard the view!! and context!! uses that follow.
        if (isAdded && view != null) {
            // Looks the table up again in the view that exists now instead of reusing the
            // reference found in onCreateView.
            standingsTable = view!!.findViewById(R.id.table_standings)
            // toUpperCase makes the match case-insensitive, so "overall" and "Overall" both give
            // the overall table, while "form" or any other value gives the form table.
            when (type!!.toUpperCase()) {
                "OVERALL" -> {
                    createOverallTableView(
                        standingsTable,
                        league!!.standings
                    )
                }
                else -> {
                    createFormTableView(standingsTable, league!!.standings)
                }
            }
        }
    }

    /**
     * Adds one header row, then walks the standings in order, adding a group header row when
     * needed and one team row with rank, team, played, wins, draws, losses, goals and points. Rows
     * are appended to whatever the table already holds; nothing is removed first.
     */
    private fun createOverallTableView(tableLayout: TableLayout?, standings: List<Standing>?) {

        // Colors are resolved once per build and reused for every row.
        var color = ContextCompat.getColor(context!!, R.color.standings_row_one)
        var colorTwo = ContextCompat.getColor(context!!, R.color.standings_row_two)
        val selectedRowColor = ContextCompat.getColor(context!!, R.color.standings_selected_row)
        val selectedTextColor = ContextCompat.getColor(context!!, R.color.standings_selected_text)

        //create the header for table
        val headerRow = layoutInflater.inflate(R.layout.list_table_row_standing_header, null) as TableRow
        tableLayout!!.addView(headerRow)
        // Holds the upper-cased name of the last group header added. For groups "Group A", "group
        // a", "Group B", headers go before the first and third rows only, and each header keeps
        // the original spelling. A "TEAM" group adds no header and leaves currentGroup unchanged.
        var currentGroup: String? = null
        // Counts only team rows, not headers, so the alternation carries across group breaks: team
        // rows 0, 2 and 4 get standings_row_one, and rows 1 and 3 get standings_row_two.
        var rowCount = 0
        for (standing in standings!!) {

            //check if group name is different from previous row group name to add group header label
            if ((standing.group!!.toUpperCase() != currentGroup
                        && standing.group!!.toUpperCase() != "TEAM")
            ) {

                val groupRow = layoutInflater.inflate(R.layout.list_table_row_standing_group, null) as TableRow
                val groupView = groupRow.findViewById<TextView>(R.id.standing_group)
                groupView.text = standing.group
                tableLayout.addView(groupRow)
                currentGroup = standing.group!!.toUpperCase()
            }
            val standingRow = layoutInflater.inflate(R.layout.list_table_row_standing, null) as TableRow
            val rowLayout = standingRow.findViewById<RelativeLayout>(R.id.standing_row)

            //alternate row colors
            if (rowCount % 2 == 0) {
                rowLayout.setBackgroundColor(color)
            } else {
                rowLayout.setBackgroundColor(colorTwo)
            }
            // The rank is followed by a dot, so 3 shows as "3.".
            standingRow.findViewById<TextView>(R.id.standing_rank).text = standing.rank.toString() + "."
            standingRow.findViewById<TextView>(R.id.standing_team).text = standing.team
            standingRow.findViewById<TextView>(R.id.standing_matches_played).text = standing.matchesPlayed
            standingRow.findViewById<TextView>(R.id.standing_wins).text = standing.wins
            standingRow.findViewById<TextView>(R.id.standing_draws).text = standing.draws
            standingRow.findViewById<TextView>(R.id.standing_losses).text = standing.losses
            standingRow.findViewById<TextView>(R.id.standing_goals).text = standing.goals
            standingRow.findViewById<TextView>(R.id.standing_points).text = standing.points

            //update the colors for selected teams
            if (standing.team == homeTeam || standing.team== awayTeam) {

                val boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD)

                rowLayout.setBackgroundColor(selectedRowColor)
                standingRow.findViewById<TextView>(R.id.standing_rank).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_rank).typeface = boldTypeface
                standingRow.findViewById<TextView>(R.id.standing_team).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_team).typeface = boldTypeface
                standingRow.findViewById<TextView>(R.id.standing_matches_played).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_matches_played).typeface = boldTypeface
                standingRow.findViewById<TextView>(R.id.standing_wins).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_wins).typeface = boldTypeface
                standingRow.findViewById<TextView>(R.id.standing_draws).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_draws).typeface = boldTypeface
                standingRow.findViewById<TextView>(R.id.standing_losses).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_losses).typeface = boldTypeface
                standingRow.findViewById<TextView>(R.id.standing_goals).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_goals).typeface = boldTypeface
                standingRow.findViewById<TextView>(R.id.standing_points).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_points).typeface = boldTypeface
            }

            tableLayout.addView(standingRow)
            rowCount++
        }
    }

    /**
     * Uses the same header, grouping and row-color rules as createOverallTableView, but each row
     * shows only rank, team and up to five result badges, and highlighting recolors only the rank
     * and team.
     */
    private fun createFormTableView(tableLayout: TableLayout?, standings: List<Standing>?) {

        var color = ContextCompat.getColor(context!!, R.color.standings_row_one)
        var colorTwo = ContextCompat.getColor(context!!, R.color.standings_row_two)
        val selectedRowColor = ContextCompat.getColor(context!!, R.color.standings_selected_row)
        val selectedTextColor = ContextCompat.getColor(context!!, R.color.standings_selected_text)

        val wonDrawable = ContextCompat.getDrawable(context!!, R.drawable.rounded_rectangle_won)
        val drawnDrawable = ContextCompat.getDrawable(context!!, R.drawable.rounded_rectangle_draw)
        val lostDrawable = ContextCompat.getDrawable(context!!, R.drawable.rounded_rectangle_lost)
        val unknownDrawable = ContextCompat.getDrawable(context!!, R.drawable.rounded_rectangle_unknown)

        //create the header for table
        val headerRow = layoutInflater.inflate(R.layout.list_table_row_standing_header_form, null) as TableRow
        tableLayout!!.addView(headerRow)

        var currentGroup: String? = null
        var rowCount = 0
        for (standing in standings!!) {

            //check if group name is different from previous row group name to add group header label
            if (standing.group!!.toUpperCase() != currentGroup && standing.group!!.toUpperCase()  != "TEAM") {

                val groupRow = layoutInflater.inflate(R.layout.list_table_row_standing_group, null) as TableRow
                val groupView = groupRow.findViewById<TextView>(R.id.standing_group)
                groupView.text = standing.group
                tableLayout.addView(groupRow)
                currentGroup = standing.group!!.toUpperCase()
            }

            val standingRow = layoutInflater.inflate(R.layout.list_table_row_standing_form, null) as TableRow
            val rowLayout = standingRow.findViewById<RelativeLayout>(R.id.standing_row)

            //alternate row colors
            if (rowCount % 2 == 0) {
                rowLayout.setBackgroundColor(color)
            } else {
                rowLayout.setBackgroundColor(colorTwo)
            }
            standingRow.findViewById<TextView>(R.id.standing_rank).text = standing.rank.toString() + "."
            standingRow.findViewById<TextView>(R.id.standing_team).text = standing.team

            // The five badge views in layout order; form entries fill them starting from the
            // first.
            val allWDL = ArrayList<TextView>()

            allWDL.add(standingRow.findViewById<TextView>(R.id.home_team_wdl_1))
            allWDL.add(standingRow.findViewById<TextView>(R.id.home_team_wdl_2))
            allWDL.add(standingRow.findViewById<TextView>(R.id.home_team_wdl_3))
            allWDL.add(standingRow.findViewById<TextView>(R.id.home_team_wdl_4))
            allWDL.add(standingRow.findViewById<TextView>(R.id.home_team_wdl_5))

            // newest result first
            var allWDLIndex = 0
            // For a form of "W", "D", "L", the reversed order puts L, D, W into badges 1 to 3, and
            // badges 4 and 5 keep their layout visibility. More than five entries would index past
            // allWDL and throw, so form must hold at most five.
            for (wdl in standing.form!!.reversed()) {

                allWDL[allWDLIndex].visibility = View.VISIBLE
                allWDL[allWDLIndex].text = wdl

                // "W", "L" and "D" must match exactly; any other entry, including lowercase
                // letters, gets the unknown badge.
                if (wdl == "W") {
                    allWDL[allWDLIndex].background = wonDrawable
                } else if (wdl == "L") {
                    allWDL[allWDLIndex].background = lostDrawable
                } else if (wdl == "D") {
                    allWDL[allWDLIndex].background = drawnDrawable
                } else {
                    allWDL[allWDLIndex].background = unknownDrawable
                }

                allWDLIndex++
            }

            //update the colors for selected teams
            if (standing.team == homeTeam || standing.team== awayTeam) {

                val boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD)

                rowLayout.setBackgroundColor(selectedRowColor)
                standingRow.findViewById<TextView>(R.id.standing_rank).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_rank).typeface = boldTypeface
                standingRow.findViewById<TextView>(R.id.standing_team).setTextColor(selectedTextColor)
                standingRow.findViewById<TextView>(R.id.standing_team).typeface = boldTypeface
            }

            tableLayout.addView(standingRow)
            rowCount++
        }
    }

    /**
     * Both views depend only on league: null shows the image and text, and a loaded league hides
     * them. The safe calls skip either view if it is absent.
     */
    override fun showEmptyStates() {
        emptyStateImage?.visibility = if (league == null) View.VISIBLE else View.GONE
        emptyStateText?.visibility = if (league != null) View.GONE else View.VISIBLE
    }
}
