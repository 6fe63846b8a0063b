/*
 * Stand-in for the ads consent SDK (com.google.ads.consent), which cannot be had here. The user's
 * choice is kept in the device's shared preferences (UNKNOWN until set); the location is always
 * unknown, so the app asks for consent; an update calls back with the kept status.
 */
package com.google.ads.consent

import android.content.Context
import android.preference.PreferenceManager

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

class ConsentInformation private constructor(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    val consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(preferences.getString(KEY, null) ?: ConsentStatus.UNKNOWN.name)

    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    fun setConsentStatus(status: ConsentStatus) {
        preferences.edit().putString(KEY, status.name).apply()
    }

    /**
     * Calls back at once, ignores the ids and never fails; the SDK asks its server.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        listener.onConsentInfoUpdated(consentStatus)
    }

    companion object {
        private const val KEY = "consent_status"

        @JvmStatic
        fun getInstance(context: Context?) = ConsentInformation(context!!.applicationContext)
    }
}
