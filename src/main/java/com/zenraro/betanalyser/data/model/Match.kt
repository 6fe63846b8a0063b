/*
 * Gson model of one fixture. isStarted, isFinished and inPlay, together with livescore.status,
 * drive every display choice in MatchHelper.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equality compares all fields, nested objects included.
 */
data class Match(
    @SerializedName("match_id") val matchId: Int,
    @SerializedName("is_started") val isStarted: Boolean,
    @SerializedName("is_finished") val isFinished: Boolean,
    @SerializedName("in_play") val inPlay: Boolean,
    @SerializedName("country") val country: Country,
    @SerializedName("league") val league: League,
    @SerializedName("hometeam") val hometeam: Team,
    @SerializedName("awayteam") val awayteam: Team,
    @SerializedName("livescore") val livescore: Livescore,
    @SerializedName("history") val history: History,
    @SerializedName("odds") val odds: Odd,
    @SerializedName("prediction") val prediction: String?
)
