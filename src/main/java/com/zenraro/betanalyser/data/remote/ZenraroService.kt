package com.zenraro.betanalyser.data.remote

import com.zenraro.betanalyser.data.model.ApiResponse
import com.zenraro.betanalyser.data.model.League
import com.zenraro.betanalyser.data.model.Match
import com.zenraro.betanalyser.data.model.New
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every call answers with an ApiResponse list; a null fixture id is left out of the standings
 * query by Retrofit.
 */
interface ZenraroService {
    /** The matches of a day; date is the day's start with its zone offset, "yyyy-MM-dd'T'HH:mm:ssZ". */
    @GET("matches")
    fun getMatchesByDateTime(@Query("date") date: String): Call<ApiResponse<Match>>

    /**
     * Also answers with a list, expected to hold the single match with that id.
     */
    @GET("matches/{id}")
    fun getMatchDetails(@Path("id") id: Int): Call<ApiResponse<Match>>

    /** The league of a match, with its standings. */
    @GET("standings")
    fun getStandingsByFixtureId(@Query("fixture_id") fixtureId: Int?): Call<ApiResponse<League>?>

    /**
     * Takes no parameters; the server decides which news items come back.
     */
    @GET("news")
    fun getNews(): Call<ApiResponse<New>>
}
