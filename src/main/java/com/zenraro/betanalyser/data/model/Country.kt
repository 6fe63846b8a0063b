/*
 * A country's name and logo, each null when the server omits it.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("name") val name: String?,
    @SerializedName("logo") val logo: String?
)
