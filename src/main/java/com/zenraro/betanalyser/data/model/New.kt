/*
 * One news item from the news call. Its link is what NewsActivity opens when the item is tapped.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

data class New(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String?,
    /** UTC "yyyy-MM-dd HH:mm". */
    @SerializedName("date") val date: String,
    @SerializedName("image") val image: String?,
    @SerializedName("link") val link: String?
)
