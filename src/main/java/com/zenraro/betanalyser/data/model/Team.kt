/*
 * One side of a match as Gson reads it: its name and logo, its red cards, its recent results both
 * as letters and as matches, its goal averages over those games and its radar values. The two
 * lists and the radar chart are declared non-null.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

data class Team(
    @SerializedName("name") val name: String?,
    @SerializedName("logo") val logo: String?,
    @SerializedName("red_cards") val redCards: Int,
    /** The last results, newest first, as "W", "D" or "L"; at most five. */
    @SerializedName("history_games_desc") val historyGamesDesc: List<String>,
    @SerializedName("history_games") val historyGames: List<HistoryMatch>,
    @SerializedName("goals_for_avg_last_games") val goalsForAvgLastGames: Float?,
    @SerializedName("goals_against_avg_last_games") val goalsAgainstAvgLastGames: Float?,
    @SerializedName("radar_chart") val radarChart: TeamRadarChart
)
