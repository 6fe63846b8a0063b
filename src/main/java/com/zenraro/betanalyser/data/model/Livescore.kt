/*
 * Gson model of a match's live state: status code, score strings, minute and kick-off time.
 * MatchHelper reads status, value, minute and startingAt.
 */
package com.zenraro.betanalyser.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Livescore {

    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("value")
    @Expose
    var value: String? = null

    @SerializedName("minute")
    @Expose
    var minute: Int? = null

    @SerializedName("et_score")
    @Expose
    var etScore: String? = null

    /**
     * Stays 0 when the JSON omits the field.
     */
    @SerializedName("starting_at_timestamp")
    @Expose
    var startingAtTimestamp: Int = 0

    /**
     * MatchHelper parses this as UTC in "yyyy-MM-dd HH:mm" form.
     */
    @SerializedName("starting_at")
    @Expose
    var startingAt: String? = null

    @SerializedName("ft_score")
    @Expose
    var ftScore: String? = null

    @SerializedName("ht_score")
    @Expose
    var htScore: String? = null
}
