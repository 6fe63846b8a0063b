/*
 * Drives the splash screen's startup. Each resume checks the network and either shows the
 * no-network dialog or fetches remote config. After the fetch it sets up the ads SDK with test
 * devices and stores the interstitial interval in AdHelper. A version check then picks between the
 * billing manager and the invalid-version dialog. The inherited initAdsOrViews hook asks for a
 * consent info update, while removeAdsOrViews goes straight to startMainActivity. Both consent
 * callbacks land in checkForConsent, which builds the consent dialogs only for an UNKNOWN status
 * with an EEA or unknown location; every other branch starts the main activity.
 */
package com.zenraro.betanalyser.activities

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.android.billingclient.api.BillingClient
import com.crashlytics.android.Crashlytics
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.zenraro.betanalyser.MyApp
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.helper.AdHelper

/**
 * Implements ConsentInfoUpdateListener itself, so passing this to requestConsentInfoUpdate sends
 * both the success and the failure callback back into this activity.
 */
class SplashActivity : BaseActivity(), ConsentInfoUpdateListener {

    companion object {
        /**
         * These are remote config keys, not values: the first names the entry read in
         * initAdsOrViews, the second the Long copied into AdHelper.
         */
        private const val ADMOB_PUBLISHER_ID = "admob_publisher_id"
        private const val ADMOB_INTERSTITIAL_AD_SHOW_AFTER = "admob_interstitial_ad_show_after"

    }

    override var LOG_CAT: String = "SplashActivity"

    override val layoutResId: Int get() {
        return R.layout.activity_splash
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called only here, so it runs once per creation of the activity rather than on every
        // resume.
        getFirebaseCloudMessagingToken()
    }

    /**
     * Runs on every resume, so returning to this screen repeats the network check, remote config
     * fetch and ad initialisation, and shows again the dialogs that onPause dismissed. A run left
     * over from an earlier resume may still finish too; its dialogs and start are not doubled.
     */
    override fun onResume() {
        super.onResume()
        if (!isNetworkAvailable()) {
            networkUnavailableDialog()
        } else {
            initRemoteConfiguration()
        }
    }

    private fun initRemoteConfiguration() {

        Log.d(LOG_CAT, "initRemoteConfiguration()")

        // 4200 seconds is 70 minutes; a fetch made within that span of the last successful one is
        // served from cached values instead of the network.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(4200L)
            .build()

        // Neither async call is awaited before fetchAndActivate is issued; getString and getLong
        // fall back to the XML defaults only for keys missing from the activated values.
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // The listener is scoped to this activity, so it is dropped if the activity stops first.
        // Everything after the log runs whether or not the fetch succeeded, using earlier
        // activated values or the defaults on failure.
        firebaseRemoteConfig.fetchAndActivate()

            .addOnCompleteListener(this) { task ->

                if (task.isSuccessful) {
                    Log.d(LOG_CAT, "Remote Config Fetch Succeeded")
                } else {
                    Log.d(LOG_CAT, "Remote Config Fetch Failed")
                }

                // Devices listed here receive test ads instead of live ones; one id is written
                // inline, the other comes from string resources.
                val testDeviceIds = mutableListOf("B3EEABB8EE11C2BE770B684D95219ECB", getString(R.string.test_device_xiaomi))

                val requestConfiguration =
                    RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build()

                // Reached on every resume whose fetch completes, so initialisation can run more
                // than once; the request configuration is applied right after it.
                MobileAds.initialize(this@SplashActivity, getString(R.string.admob_app_id))
                MobileAds.setRequestConfiguration(requestConfiguration)

                // getLong gives 0 when the key is in neither the activated values nor the
                // defaults.
                AdHelper.getInstance().checkAdCounter = firebaseRemoteConfig.getLong(ADMOB_INTERSTITIAL_AD_SHOW_AFTER)

                // A when on a Boolean covers both values, so exactly one of the two paths runs.
                when (isValidVersion()) {
                    true -> {
                        Log.d(LOG_CAT, "initBillingManager()")
                        initBillingManager()
                    }
                    false -> {
                        Log.d(LOG_CAT, "invalidVersionDialog()")
                        invalidVersionDialog()
                    }
                }
            }
    }

    /**
     * Empty override, so this hook does nothing on the splash screen.
     */
    override fun beforeInitOrRemove() {

    }

    override fun initAdsOrViews() {
        // A single publisher id taken from remote config; if neither the fetch nor the defaults
        // supply it, getString returns an empty string. The answer, or its failure, routes on.
        val publisherIds = arrayOf(firebaseRemoteConfig.getString(ADMOB_PUBLISHER_ID))
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(publisherIds, this)
    }

    override fun removeAdsOrViews() {
        // Skips the consent update entirely and moves on to the main activity.
        startMainActivity()
    }

    private fun checkForConsent() {
        val consentInformation = ConsentInformation.getInstance(this)
        Log.d(LOG_CAT, "Consent Status: ${consentInformation.consentStatus}")

        // Runs once the update requested in initAdsOrViews has answered, so the status and the
        // location read here are the updated ones (or the cached ones when the update failed).
        when (consentInformation.consentStatus) {
            ConsentStatus.PERSONALIZED -> {
                Log.d(LOG_CAT, "Consent: Showing Personalized ads")
                startMainActivity()
            }
            ConsentStatus.NON_PERSONALIZED -> {
                Log.d(LOG_CAT, "Consent: Showing Non-Personalized ads")
                startMainActivity()
            }
            ConsentStatus.UNKNOWN -> {
                Log.d(LOG_CAT, "Consent: Requesting Consent")
                // The location flag comes from the last consent info update, read here through
                // baseContext.
                if (ConsentInformation.getInstance(baseContext).isRequestLocationInEeaOrUnknown) {
                    Log.d(LOG_CAT, "Consent: isRequestLocationInEeaOrUnknown : TRUE")
                    showConsentDialogs()
                } else {
                    Log.d(LOG_CAT, "Consent: isRequestLocationInEeaOrUnknown : FALSE")
                    startMainActivity()
                }
            }
            else -> {
                startMainActivity()
            }
        }
    }

    /**
     * The passed status is ignored; checkForConsent reads it again from ConsentInformation.
     */
    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
        Log.d(LOG_CAT, "Consent: onConsentInfoUpdated")
        checkForConsent()
    }

    /**
     * A failed update is not fatal: the same check runs on whatever status is cached.
     */
    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
        Log.d(LOG_CAT, "Consent: onFailedToUpdateConsentInfo")
        checkForConsent()
    }

    /**
     * Builds three dialogs up front: the main consent dialog and two follow-ups, one for agreeing
     * and one for disagreeing. None can be cancelled by back or an outside touch, so the user
     * leaves only through a button; each follow-up's close button dismisses it and starts the main
     * activity.
     */
    private fun showConsentDialogs() {

        /** START -- Agree Dialog **/
        val agreeDialog = MaterialDialog(this)
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .customView(R.layout.ad_consent_agree, scrollable = true)

        agreeDialog.getCustomView().findViewById<Button>(R.id.ad_consent_agree_close_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    agreeDialog.dismiss()
                    startMainActivity()
                }

            })
        /** END -- Agree Dialog **/


        /** START -- Disagree Dialog **/
        val disagreeDialog = MaterialDialog(this)
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .customView(R.layout.ad_consent_disagree, scrollable = true)

        disagreeDialog.getCustomView().findViewById<Button>(R.id.ad_consent_disagree_close_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    disagreeDialog.dismiss()
                    startMainActivity()
                }

            })
        /** END -- Disagree Dialog **/


        /** START -- Main Consent Dialog **/
        consentDialog?.dismiss()
        // Any consent dialog left from an earlier run is dismissed first, so repeated resumes do
        // not stack two; the click handlers read the field back with !!.
        consentDialog = MaterialDialog(this)
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .customView(R.layout.ad_consent_view, scrollable = true)

        val viewExtra = consentDialog!!.getCustomView().findViewById<TextView>(R.id.ad_consent_p3)
        val btnAgree = consentDialog!!.getCustomView().findViewById<Button>(R.id.ad_consent_agree_btn)
        val btnDisagree = consentDialog!!.getCustomView().findViewById<Button>(R.id.ad_consent_disagree_btn)
        val btnRemoveAds =  consentDialog!!.getCustomView().findViewById<Button>(R.id.ad_consent_remove_ads_btn)

        // Makes links inside this text view respond to taps.
        viewExtra.movementMethod = LinkMovementMethod.getInstance()

        // Agree stores PERSONALIZED before showing its follow-up, so a later checkForConsent takes
        // the personalised branch instead of asking again.
        btnAgree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                consentDialog!!.dismiss()
                val consentInformation = ConsentInformation.getInstance(MyApp.context)
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED)
                agreeDialog.show()
            }

        })

        // Disagree stores NON_PERSONALIZED the same way, then shows its own follow-up.
        btnDisagree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                consentDialog!!.dismiss()
                val consentInformation = ConsentInformation.getInstance(MyApp.context)
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED)
                disagreeDialog.show()
            }

        })

        // The remove-ads button is hidden when subscriptions are unsupported or the monthly
        // subscription is already held. Otherwise it starts a purchase flow for ads_free_monthly,
        // and neither dismisses the dialog nor starts the main activity.
        if(areSubscriptionsSupported()) {

            if(isMonthlySubscribed()) {
                btnRemoveAds.visibility = View.GONE
            } else {
                btnRemoveAds.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        billingManager.initiatePurchaseFlow("ads_free_monthly", BillingClient.SkuType.SUBS)
                    }

                })
            }

        } else {
            btnRemoveAds.visibility = View.GONE
        }

        // Any exception while hiding the progress bar or showing the dialog is logged to
        // Crashlytics and the user is sent on, so the splash does not stop on a failure here.
        try {
            // If the layout lacks this id, the null result throws on the next line and is handled
            // by the catch below.
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.GONE
            // If this check is false, no dialog can appear, so the user goes on to the main screen.
            if (isAvailable(MyApp.context)) {
                consentDialog!!.show()
            } else {
                startMainActivity()
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
            startMainActivity()
        }
        /** END -- Main Consent Dialog **/

    }
}
