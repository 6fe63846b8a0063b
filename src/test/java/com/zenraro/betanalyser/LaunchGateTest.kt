/*
 * Drives SplashActivity under Robolectric to check what stands between launch and the main screen:
 * the ad consent dialog, the offline dialog, the remote minimum-version dialog and the ads-free
 * subscription. Each test launches the splash with launchSplash and clicks buttons in the latest
 * dialog's custom view. It then reads the next started intent, the stored ConsentStatus,
 * BillingManager log lines or AdHelper flags. Consent, remote config values and purchases stay in
 * place for the rest of a test. Several tests launch the splash a second time to see what the
 * first launch left behind.
 */
package com.zenraro.betanalyser

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import androidx.test.platform.app.InstrumentationRegistry
import apiserver.ApiServer
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.android.billingclient.api.BillingClient
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenraro.betanalyser.activities.MainActivity
import com.zenraro.betanalyser.activities.SplashActivity
import com.zenraro.betanalyser.data.helper.AdHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J1 launch gate, J11 ads-free subscription, J13 first launch. */
@RunWith(RobolectricTestRunner::class)
class LaunchGateTest {

    /**
     * The Robolectric application, used as the Context for consent lookups, string resources,
     * system services and default preferences.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Resets the AdHelper singleton before every test so that flags such as triggerRemoveAds
        // set by an earlier test are not seen by the next one.
        TestSupport.resetAdHelper()
        ApiServer.start()
    }

    /**
     * setup() runs create, start and resume. The settle call that follows lets posted work such as
     * dialogs and navigation run before the caller asserts.
     */
    private fun launchSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.settle()
        return splash
    }

    /**
     * Robolectric removes the intent it returns from the shadow's queue, so a second call yields
     * the next started activity or null.
     */
    private fun started(splash: SplashActivity) = shadowOf(splash).nextStartedActivity

    /**
     * findViewById returns a platform type here, so an id that is not in the dialog's custom view
     * throws on performClick instead of passing quietly.
     */
    private fun click(buttonId: Int) =
        TestSupport.latestDialog().getCustomView().findViewById<Button>(buttonId).performClick()

    @Test
    fun firstLaunchAgreeStoresConsentAndOpensMainThenSecondLaunchGoesStraightOn() {
        val splash = launchSplash()
        assertTrue(TestSupport.latestDialog().isShowing)
        // On a first launch the consent dialog is up and nothing has been stored yet.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).consentStatus)

        click(R.id.ad_consent_agree_btn)
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        // Agreeing stores the choice but does not navigate. MainActivity opens only after the
        // follow-up close button is clicked.
        assertNull(started(splash))
        click(R.id.ad_consent_agree_close_btn)
        assertEquals(MainActivity::class.java.name, started(splash).component!!.className)
        assertTrue(splash.isFinishing)

        // The consent stored above persists, so this second launch skips the dialog and goes
        // straight to MainActivity.
        val second = launchSplash()
        assertEquals(MainActivity::class.java.name, started(second).component!!.className)
    }

    @Test
    fun disagreeStoresNonPersonalizedAndItsFollowUpOpensMain() {
        val splash = launchSplash()
        click(R.id.ad_consent_disagree_btn)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        click(R.id.ad_consent_disagree_close_btn)
        assertEquals(MainActivity::class.java.name, started(splash).component!!.className)
    }

    @Test
    fun withoutNetworkTheConnectionDialogClosesTheApp() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes ConnectivityManager report the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = launchSplash()
        val dialog = TestSupport.latestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(TestSupport.texts(dialog.window!!.decorView).contains(app.getString(R.string.connection_title)))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(splash.isFinishing)
        // The positive button of the connection dialog finishes the splash without starting any
        // activity.
        assertNull(started(splash))
    }

    @Test
    fun aMinimumVersionAbove45ShowsTheUpdateDialog() {
        // The test name places the app's own version at 45, so a server minimum of 46 is above it
        // and triggers the update dialog.
        FirebaseRemoteConfig.setServerValue("minimum_version_code", "46")
        val splash = launchSplash()
        click(R.id.ad_version_agree_btn)
        val store = started(splash)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(app.getString(R.string.update_version_url), store.dataString)
        assertTrue(splash.isFinishing)

        // The server value is still 46, so this launch shows the dialog again, and declining it
        // continues to MainActivity.
        val ignored = launchSplash()
        click(R.id.ad_version_disagree_btn)
        assertEquals(MainActivity::class.java.name, started(ignored).component!!.className)

        // With force_update also set, the dialog hides its ignore button so the user cannot skip
        // the update.
        FirebaseRemoteConfig.setServerValue("force_update", "true")
        launchSplash()
        val ignore = TestSupport.latestDialog().getCustomView().findViewById<Button>(R.id.ad_version_disagree_btn)
        assertEquals(View.GONE, ignore.visibility)
    }

    @Test
    fun removeAdsStartsTheSubscriptionFlowWhichEndsUnpaid() {
        val splash = launchSplash()
        click(R.id.ad_consent_remove_ads_btn)
        TestSupport.settle()
        // The remove-ads button starts the purchase flow for the monthly subscription SKU, as seen
        // in the billing log.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").any { it.msg == "initiatePurchaseFlow(ads_free_monthly, subs)" })
        // No purchase has been given, so the flow ends unpaid: triggerRemoveAds stays false,
        // nothing is started and the consent dialog stays up.
        assertFalse(AdHelper.getInstance().triggerRemoveAds())
        assertNull(started(splash))
        assertTrue(TestSupport.latestDialog().isShowing)
    }

    @Test
    fun aSubscriberGoesStraightToMainWithoutAnyAd() {
        // The purchase is given before launch so that the splash already sees an active
        // subscription.
        BillingClient.givePurchase("ads_free_monthly", BillingClient.SkuType.SUBS)
        val splash = launchSplash()
        // The cast fails if the splash opened anything other than MainActivity.
        val main = TestSupport.follow(splash) as MainActivity
        TestSupport.idleUntil { TestSupport.rows(main).isNotEmpty() }

        assertEquals(View.GONE, main.findViewById<View>(R.id.adMob_view).visibility)
        assertTrue(AdHelper.getInstance().hasMonthlySubscription())
        assertFalse(AdHelper.getInstance().showAd())
        // Both the filtered and the unfiltered counts are 4, so no row is empty, unlike the
        // non-subscriber list where an AdMobBannerAd item sits among the matches.
        assertEquals(4, TestSupport.rows(main).filter { it.isNotEmpty() }.size)
        assertEquals(4, TestSupport.rows(main).size)
    }

    @Test
    fun aPurchaseDuringTheFlowMakesTheNextResumeQueryPurchasesAgain() {
        val main = TestSupport.launchMain()
        BillingClient.givePurchase("ads_free_monthly", BillingClient.SkuType.SUBS)
        main.billingManager.initiatePurchaseFlow("ads_free_monthly", BillingClient.SkuType.SUBS)
        TestSupport.settle()
        // Completing the flow sets triggerRemoveAds and hides the banner at once.
        assertTrue(AdHelper.getInstance().triggerRemoveAds())
        assertEquals(View.GONE, main.findViewById<View>(R.id.adMob_view).visibility)

        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(main)
        instrumentation.callActivityOnResume(main)
        // A pause and resume clears triggerRemoveAds again and logs a fresh queryPurchases call.
        assertFalse(AdHelper.getInstance().triggerRemoveAds())
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "onResume --> mBillingManager.queryPurchases()" })
    }

    @Test
    fun theFirstMainScreenSubscribesTheDefaultTopicOnce() {
        val main = TestSupport.launchMain()
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(preferences.getBoolean(app.getString(R.string.notifications_new_message), false))
        val messaging = FirebaseMessaging.getInstance()
        assertEquals(setOf("matches_v2"), messaging.topics)
        // The splash logs the messaging token it received.
        assertTrue(ShadowLog.getLogsForTag("SplashActivity").any { it.msg.startsWith("newToken : ") })

        messaging.unsubscribeFromTopic("matches_v2")
        main.subscribeToNotifications()
        // After an unsubscribe, calling subscribeToNotifications again leaves the topics empty, so
        // the default topic is subscribed only on the first main screen.
        assertTrue(messaging.topics.isEmpty())
    }
}
