package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

/** The two teams' past meetings and, in percent, how often they went over or under 1.5 and 2.5 goals and both scored. */
data class History(
    @SerializedName("matches") val matches: List<HistoryMatch>?,
    @SerializedName("over_15") val over15: Float?,
    @SerializedName("under_15") val under15: Float?,
    @SerializedName("over_25") val over25: Float?,
    @SerializedName("under_25") val under25: Float?,
    @SerializedName("ggoal") val ggoal: Float?,
    @SerializedName("nogoal") val nogoal: Float?
)
