/*
 * One row of a league table as Gson reads it. Played, won, drawn, lost, goals and points keep the
 * server's strings, with goals as a single text such as "14:4". Only rank is a number. group tells
 * apart the rows of different groups.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

data class Standing(
    @SerializedName("group") val group: String?,
    @SerializedName("rank") val rank: Int,
    @SerializedName("team") val team: String?,
    @SerializedName("matches_played") val matchesPlayed: String?,
    @SerializedName("wins") val wins: String?,
    @SerializedName("draws") val draws: String?,
    @SerializedName("losses") val losses: String?,
    @SerializedName("goals") val goals: String?,
    @SerializedName("points") val points: String?,
    /** The last results as one-letter strings, newest last. */
    @SerializedName("form") val form: List<String>?
)
