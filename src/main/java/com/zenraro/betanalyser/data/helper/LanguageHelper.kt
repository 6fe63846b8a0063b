package com.zenraro.betanalyser.data.helper

import java.util.Locale

/**
 * Read on every access, so a changed device locale is picked up at once.
 */
object LanguageHelper {
    /** The device's language, for example "en". */
    val language: String
        get() = Locale.getDefault().language
}
