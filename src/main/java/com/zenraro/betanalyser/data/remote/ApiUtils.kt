/*
 * Builds the Retrofit service once, on first access, with Gson converting the JSON replies. The
 * base URL is read from resources through MyApp.context, which must be non-null by then or the
 * access throws.
 */
package com.zenraro.betanalyser.data.remote

import com.zenraro.betanalyser.MyApp
import com.zenraro.betanalyser.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiUtils {
    /** Calls the API server named by the api_base_url setting. */
    val zenraroService: ZenraroService by lazy {
        Retrofit.Builder()
            .baseUrl(MyApp.context!!.getString(R.string.api_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ZenraroService::class.java)
    }
}
