/*
 * Gson model of a league, with flags for standings and filtering and an optional standings list.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

data class League(

    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("has_standings") val hasStandings: Boolean,
    @SerializedName("show_filter") val showFilter: Boolean,
    @SerializedName("standings") val standings: List<Standing>? = null
)
