/*
 * One past match as Gson reads it. Every field is nullable, so any key the server leaves out stays
 * null.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

data class HistoryMatch(
    @SerializedName("hometeam_name") val hometeamName: String?,
    @SerializedName("awayteam_name") val awayteamName: String?,
    /** UTC "yyyy-MM-dd HH:mm". */
    @SerializedName("time") val time: String?,
    @SerializedName("livescore_value") val livescoreValue: String?
)
