/*
 * Stores the application in a companion field during onCreate so code without its own Context can
 * reach one; it is null before then.
 */
package com.zenraro.betanalyser

import android.content.Context
import androidx.multidex.MultiDexApplication

class MyApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        var instance: MyApp? = null
            private set

        val context: Context?
            get() = instance
    }
}
