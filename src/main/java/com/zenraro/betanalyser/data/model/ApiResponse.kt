/*
 * The list the server returns under "items"; null when absent.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("items") val items: ArrayList<T>?
)
