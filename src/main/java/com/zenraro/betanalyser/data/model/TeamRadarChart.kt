/*
 * The five values drawn for one team on the radar chart, each null when missing.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

data class TeamRadarChart(
    @SerializedName("won") val won: Float?,
    @SerializedName("draw") val draw: Float?,
    @SerializedName("lost") val lost: Float?,
    @SerializedName("strength") val strength: Float?,
    @SerializedName("weakness") val weakness: Float?
)
