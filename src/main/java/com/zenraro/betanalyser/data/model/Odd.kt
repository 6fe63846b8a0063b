package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

/** The odds of a home win, a draw and an away win, and each outcome's rate in percent. */
data class Odd(
    @SerializedName("odd_1") val odd1: String?,
    @SerializedName("odd_x") val oddX: String?,
    @SerializedName("odd_2") val odd2: String?,
    @SerializedName("rate_1") val rate1: Float,
    @SerializedName("rate_x") val rateX: Float,
    @SerializedName("rate_2") val rate2: Float
)
