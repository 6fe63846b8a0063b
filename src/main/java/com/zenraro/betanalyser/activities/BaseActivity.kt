/*
 * Base activity for screens that share Firebase sign-in, remote config, AdMob ads, billing and
 * common dialogs. onCreate inflates the subclass layout, fetches the Firebase singletons and signs
 * in anonymously; subclasses then call only the init methods they need. Billing starts with
 * initBillingManager, and onBillingPurchasesUpdated runs beforeInitOrRemove and then chooses
 * between the subclass hooks initAdsOrViews and removeAdsOrViews by subscription state. Ads and
 * dialogs live in nullable fields that the lifecycle callbacks pause, resume, destroy or dismiss
 * when present. Remote config keys in the companion supply ad unit IDs, the minimum version and
 * whether updating is forced.
 */
package com.zenraro.betanalyser.activities

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.android.billingclient.api.BillingClient
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.billing.BillingManager
import com.zenraro.betanalyser.billing.BillingProvider
import com.zenraro.betanalyser.data.helper.AdHelper
import com.zenraro.betanalyser.views.BaseViewController

abstract class BaseActivity : AppCompatActivity(), BillingProvider {

    /**
     * Firebase variables
     */
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Public so subclasses can read remote values; it is assigned in onCreate, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    /**
     * AdMob variables
     */
    private var bannerAd: AdView? = null
    /**
     * Null until initAdMobInterstitialAd runs; showInterstitial tests for null, while
     * requestNewInterstitial asserts non-null.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Billing variables
     */
    private var mBillingManager: BillingManager? = null
    /**
     * Starts true and initBillingManager sets it true again; onResume looks for a pending
     * remove-ads trigger only while it holds.
     */
    private var initBilling = true
    /**
     * Built by initBillingManager; it supplies both the billing update listener and the
     * isMonthlySubscribed answer.
     */
    private var mViewController: BaseViewController? = null

    /**
     * Alert dialogs
     */
    var networkUnavailableDialog: MaterialDialog? = null
    /**
     * References are kept so onPause and onDestroy can dismiss whichever dialogs have been shown.
     */
    var invalidVersionDialog: MaterialDialog? = null
    var consentDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(LOG_CAT, "onCreate")
        // A value of zero or below skips inflation, leaving the subclass to set its own content
        // view.
        if (layoutResId > 0) setContentView(layoutResId)
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // LOG_CAT doubles as the analytics screen name, so two subclasses with the same value
        // report as one screen.
        firebaseAnalytics.setCurrentScreen(this, LOG_CAT, null)
        firebaseAuth = FirebaseAuth.getInstance()
        // Anonymous sign-in runs on every onCreate; the listener is tied to this activity, and on
        // success only the user's UID is logged.
        firebaseAuth.signInAnonymously()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d(LOG_CAT, "signInAnonymously:success")
                    userUID
                } else {
                    Log.d(LOG_CAT, "signInAnonymously:failure", task.exception)
                }
            }
    }

    /**
     * A Unit-typed property kept for its getter's side effect: each read logs the current user's
     * UID, or null when no one is signed in.
     */
    private val userUID: Unit
        get() {
            val user = firebaseAuth.currentUser
            Log.d(LOG_CAT, "User UID : " + user?.uid)
        }

    /**
     * Billing manager
     */
    fun initBillingManager() {
        initBilling = true
        mViewController = BaseViewController(this)
        // The cast requires the controller's updateListener to implement BillingUpdatesListener;
        // otherwise a ClassCastException is thrown here.
        mBillingManager = BillingManager(
            this,
            mViewController?.updateListener as BillingManager.BillingUpdatesListener
        )
    }

    fun onBillingManagerSetupFinished() {
        Log.d(LOG_CAT, "--> onBillingManagerSetupFinished() \n")
    }

    fun onBillingPurchasesUpdated() {
        Log.d(LOG_CAT, "--> onBillingPurchasesUpdated")
        beforeInitOrRemove()
        // Subscribed users get removeAdsOrViews and all others get initAdsOrViews, so each
        // purchase update re-decides which one applies.
        if (isMonthlySubscribed()) {
            Log.d(LOG_CAT, "--> onBillingPurchasesUpdated : removeAdsOrViews()")
            removeAdsOrViews()
        } else {
            Log.d(LOG_CAT, "--> onBillingPurchasesUpdated : initAdsOrViews()")
            initAdsOrViews()
        }
    }

    /**
     * Precondition for these three BillingProvider methods: initBillingManager must have run, or
     * the non-null assertions throw NullPointerException.
     */
    override fun getBillingManager(): BillingManager {
        Log.d(LOG_CAT, "getBillingManager()")
        return mBillingManager!!
    }

    override fun isMonthlySubscribed(): Boolean {
        Log.d(LOG_CAT, "isMonthlySubscribed()")
        return mViewController!!.isMonthlySubscribed
    }

    override fun areSubscriptionsSupported(): Boolean {
        Log.d(LOG_CAT, "areSubscriptionsSupported()")
        return mBillingManager!!.areSubscriptionsSupported()
    }

    override fun onPause() {
        Log.d(LOG_CAT, "onPause")
        if (bannerAd != null) {
            bannerAd!!.pause()
        }
        // Any open dialog is dismissed on pause, so returning to the activity does not bring it
        // back unless its builder method runs again.
        if (networkUnavailableDialog != null) networkUnavailableDialog!!.dismiss()
        if (invalidVersionDialog != null) invalidVersionDialog!!.dismiss()
        if (consentDialog != null) consentDialog!!.dismiss()
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(LOG_CAT, "onDestroy")
        if (bannerAd != null) {
            bannerAd!!.destroy()
        }
        if (networkUnavailableDialog != null) networkUnavailableDialog!!.dismiss()
        if (invalidVersionDialog != null) invalidVersionDialog!!.dismiss()
        if (consentDialog != null) consentDialog!!.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        Log.d(LOG_CAT, "onResume")
        if (bannerAd != null) {
            bannerAd!!.resume()
        }
        if (initBilling) {
            // On purchase success > reset when user comes back to the app
            if (AdHelper.getInstance().triggerRemoveAds()) {
                // The trigger is cleared before the query, so it is consumed once even when
                // billing is not ready.
                AdHelper.getInstance().cleanTriggerRemoveAds()
                // Purchases are re-queried only when the billing client reported OK; with no
                // manager or another code, the trigger is simply dropped.
                if (mBillingManager != null &&
                    mBillingManager!!.billingClientResponseCode == BillingClient.BillingResponse.OK
                ) {
                    Log.d(LOG_CAT, "onResume --> mBillingManager.queryPurchases()")
                    mBillingManager?.queryPurchases()
                }
            }
        }
        super.onResume()
    }

    /**
     * Network connection
     */
    fun isNetworkAvailable() : Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no active network, which counts as unavailable
        // just like a disconnected one.
        val networkInfo = manager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Network connection dialog
     */
    fun networkUnavailableDialog() {
        // Neither back nor an outside tap can dismiss it; the only way out is the positive button,
        // which finishes this activity.
        networkUnavailableDialog = MaterialDialog(this)
            .title(R.string.connection_title)
            .message(R.string.connection_content)
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .positiveButton(R.string.connection_positive_text) {
                finish()
            }
        networkUnavailableDialog!!.show()
    }

    fun isValidVersion(): Boolean {
        val minVersion = FirebaseRemoteConfig.getInstance().getLong(MINIMUM_VERSION_CODE)
        // Passes when the remote minimum is at most 45: a minimum of 45 returns true, while 46
        // returns false.
        return 45 >= minVersion
    }

    /**
     * AdMob banner
     */
    fun initBannerAdMob() {
        Log.d(LOG_CAT, "initBannerAdMob")
        val adRequest = AdRequest.Builder().build()
        bannerAd = AdView(baseContext)
            .apply {
                adUnitId = firebaseRemoteConfig.getString(ADMOB_BANNER_ID_MAIN_ACTIVITY)
                adSize = AdSize.SMART_BANNER
            }
        // The listener is attached before loadAd runs; the container adMob_view must be a
        // RelativeLayout in the current layout for the cast below.
        bannerAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The container may start hidden; the first successful load makes it visible, and
                // later loads leave it unchanged.
                if (findViewById<View>(R.id.adMob_view).visibility == View.GONE) {
                    findViewById<View>(R.id.adMob_view).visibility = View.VISIBLE
                }
            }
        }
        (findViewById<View>(R.id.adMob_view) as RelativeLayout).addView(bannerAd)
        bannerAd!!.loadAd(adRequest)
    }

    /**
     * Interstitial AdMob
     */
    fun initAdMobInterstitialAd() {
        Log.d(LOG_CAT, "initAdMobInterstitialAd")
        interstitialAd = InterstitialAd(this)
            .apply {
                adUnitId = firebaseRemoteConfig.getString(ADMOB_INTERSTITIAL_ID)
                adListener = object : AdListener() {
                    override fun onAdClosed() {
                        // Reloading as soon as one ad closes keeps the next one ready for
                        // showInterstitial.
                        requestNewInterstitial()
                    }
                }
            }
        requestNewInterstitial()
    }

    private fun requestNewInterstitial() {
        Log.d(LOG_CAT, "requestNewInterstitial")
        val adRequest = AdRequest.Builder().build()
        // Throws if called before initAdMobInterstitialAd has created the ad.
        interstitialAd!!.loadAd(adRequest)
    }

    fun showInterstitial() {
        // Shows only when AdHelper allows it and an ad exists and has finished loading; otherwise
        // the call does nothing.
        if (AdHelper.getInstance().showAd() && interstitialAd != null && interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
        }
    }

    protected abstract val layoutResId: Int

    /**
     * Used as the log tag and as the analytics screen name from onCreate onward.
     */
    protected abstract var LOG_CAT: String

    /**
     * Called at the start of every onBillingPurchasesUpdated, before initAdsOrViews or
     * removeAdsOrViews.
     */
    protected abstract fun beforeInitOrRemove()

    protected abstract fun initAdsOrViews()

    protected abstract fun removeAdsOrViews()

    fun subscribeToNotifications() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val preferencesEdit = preferences.edit()

        // The first-run flag defaults to true, so this block runs once until the flag is stored;
        // later calls do nothing.
        if (preferences.getBoolean(getString(R.string.my_first_time), true)) {
            preferencesEdit.putBoolean(
                getString(R.string.my_first_time),
                false
            )
            preferencesEdit.putBoolean(
                getString(R.string.notifications_new_message),
                true
            )
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            preferencesEdit.apply()
            // A first run joins the default topic and leaves the previous one.
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.default_notification_default_topic))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.default_notification_previous_topic))
        }
    }

    fun getFirebaseCloudMessagingToken() {
        // Only logs the token; the listener is bound to this activity, so it is dropped once the
        // activity stops.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(this) { instanceIdResult ->
                val newToken = instanceIdResult.token
                Log.e(LOG_CAT, "newToken : $newToken")
            }
    }

    fun startMainActivity() {
        Log.d(LOG_CAT, "startMainActivity()")
        // Extras from the launching intent are forwarded, then this activity finishes so it is not
        // left in the back stack; a finishing activity has already started it.
        if (isFinishing) return
        val intent = Intent(this@BaseActivity, MainActivity::class.java)
        val extras = this@BaseActivity.intent.extras
        if (extras != null) intent.putExtras(extras)
        startActivity(intent)
        finish()
    }

    fun invalidVersionDialog() {
        // Any earlier dialog is dismissed first, so repeated calls never stack two update dialogs.
        invalidVersionDialog?.dismiss()
        invalidVersionDialog = MaterialDialog(this)
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .customView(
                viewRes = R.layout.update_version_view,
                scrollable = true
            )
        val materialButtonUpdate =
            invalidVersionDialog?.getCustomView()?.findViewById<Button>(R.id.ad_version_agree_btn)
        val materialButtonIgnore =
            invalidVersionDialog?.getCustomView()?.findViewById<Button>(R.id.ad_version_disagree_btn)
        // Update opens the URL from resources and finishes this activity.
        materialButtonUpdate?.setOnClickListener { view ->
            val goStoreIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.update_version_url)))
            startActivity(goStoreIntent)
            finish()
        }
        // With force_update set, the ignore button is hidden, and because the dialog cannot be
        // cancelled, update is the only exit.
        if (firebaseRemoteConfig.getBoolean(FORCE_UPDATE)) {
            materialButtonIgnore?.visibility = View.GONE
        } else {
            materialButtonIgnore?.setOnClickListener {
                if (invalidVersionDialog != null) invalidVersionDialog!!.cancel()
                startMainActivity()
            }
        }
        // If show fails, the exception goes to Crashlytics and the user continues to MainActivity
        // rather than being left without a screen.
        try {
            if (invalidVersionDialog != null) invalidVersionDialog!!.show()
        } catch (e: Exception) {
            Crashlytics.logException(e)
            startMainActivity()
        }
    }

    /**
     * Dialog Validator
     */
    fun isAvailable(context: Context?): Boolean {
        // Reports whether a dialog may be shown on this context: null gives false, an Application
        // gives true, an activity gives true until it is destroyed (a destroyed FragmentActivity
        // gives false), and any other context gives true.
        if (context == null) return false
        if (context is Application) return true
        if (context is FragmentActivity) return !context.isDestroyed
        return if (context is Activity) !context.isDestroyed else true
    }

    companion object {
        /**
         * Remote config keys read by the version check, the update dialog and the ad setup.
         */
        private const val MINIMUM_VERSION_CODE = "minimum_version_code"
        private const val FORCE_UPDATE = "force_update"
        private const val ADMOB_BANNER_ID_MAIN_ACTIVITY = "admob_banner_id_main_activity"
        private const val ADMOB_INTERSTITIAL_ID = "admob_interstitial_id_main_activity"
    }
}
