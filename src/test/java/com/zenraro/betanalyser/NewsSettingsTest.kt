/*
 * Covers screens reached from the main menu and from notification extras: the news list, the
 * settings preferences, the rating prompt tied to purchase queries, and the notification actions
 * handled by MainActivity. Tests launch MainActivity through TestSupport. They then follow the
 * started activity, click preferences found by their string-resource keys, or relaunch
 * MainActivity with an intent carrying action extras. Results are read from the next started
 * intent, toasts, FirebaseMessaging topics, Firestore documents and BillingManager log lines.
 */
package com.zenraro.betanalyser

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.android.billingclient.api.BillingClient
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.willy.ratingbar.ScaleRatingBar
import com.zenraro.betanalyser.activities.MainActivity
import com.zenraro.betanalyser.activities.MatchActivity
import com.zenraro.betanalyser.activities.NewsActivity
import com.zenraro.betanalyser.activities.SettingsActivity
import com.zenraro.betanalyser.data.helper.TimeZoneHelper
import com.zenraro.betanalyser.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** J7 news, J8 settings, J9 rating prompt, J10 notification actions. */
@RunWith(RobolectricTestRunner::class)
class NewsSettingsTest {

    @Before
    fun setUp() {
        TestSupport.resetAdHelper()
        ApiServer.start()
    }

    private fun openNews(): NewsActivity {
        val main = TestSupport.launchMain()
        shadowOf(main).clickMenuItem(R.id.action_news)
        // Clicking the news menu item queues an intent. follow turns it into the NewsActivity, and
        // the cast fails for any other screen.
        return waitForNews(TestSupport.follow(main) as NewsActivity)
    }

    private fun waitForNews(news: NewsActivity): NewsActivity {
        // News is treated as loaded once the progress bar is gone. settle then lets the rows lay
        // out before they are read.
        TestSupport.idleUntil { news.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        TestSupport.settle()
        return news
    }

    @Test
    fun newsListsTheItemsNewestFirstAndOpensTheTappedOnesLink() {
        val news = openNews()
        val list = news.findViewById<RecyclerView>(R.id.recyclerView)
        // Children with no text are dropped, so rows holds only the news items.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { TestSupport.texts(it).isNotEmpty() }
        assertEquals(4, rows.size)
        // The first row is the newest item: its title and today's 09:00 UTC shown as local time.
        assertEquals(listOf("Arsenal stay top after a late winner...",
            TimeZoneHelper.fromUTCtoLocalWithFormat(TimeZoneHelper.getDate() + " 09:00", "yyyy-MM-dd HH:mm")), TestSupport.texts(rows[0]))
        assertEquals("La Liga title race heats up...", rows[3].findViewById<TextView>(R.id.news_title).text)
        assertEquals(View.VISIBLE, news.findViewById<View>(R.id.adMob_view).visibility)

        rows[1].performClick()
        val link = shadowOf(news).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        // Tapping a row opens that item's own link in an ACTION_VIEW intent.
        assertEquals("https://example.com/news/2", link.dataString)
        shadowOf(news).clickMenuItem(android.R.id.home)
        // The home menu item finishes the activity.
        assertTrue(news.isFinishing)
    }

    @Test
    fun aFailingNewsCallShowsTheEmptyState() {
        // The server is started with the no_news.json file, and the finally block restores the
        // default so later tests see the usual data.
        ApiServer.start("src/test/resources/no_news.json")
        try {
            // NewsActivity is built directly here, without going through MainActivity.
            val news = waitForNews(Robolectric.buildActivity(NewsActivity::class.java).setup().get())
            assertEquals(View.VISIBLE, news.findViewById<View>(R.id.empty_state_text).visibility)
            assertEquals(View.VISIBLE, news.findViewById<View>(R.id.empty_state_image).visibility)

            TestSupport.stopApiServer()
            val offline = waitForNews(Robolectric.buildActivity(NewsActivity::class.java).setup().get())
            assertEquals(View.GONE, offline.findViewById<View>(R.id.progress_bar_text).visibility)
            // With the server stopped, the screen ends with the progress text hidden and the empty
            // state showing.
            assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.empty_state_text).visibility)
        } finally {
            ApiServer.start()
        }
    }

    private fun openSettings(): Pair<SettingsActivity, SettingsFragment> {
        val main = TestSupport.launchMain()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = TestSupport.follow(main) as SettingsActivity
        TestSupport.settle()
        // single throws unless exactly one SettingsFragment is attached.
        return settings to settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }

    /**
     * Resolves the key from a string resource. The result is null when the preference was left
     * out, which the subscriber test relies on.
     */
    private fun SettingsFragment.pref(key: Int) = findPreference<Preference>(getString(key))

    @Test
    fun settingsOfferFeedbackRatingNotificationsVersionAndRemoveAds() {
        val (settings, fragment) = openSettings()
        fragment.pref(R.string.key_send_feedback)!!.performClick()
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The feedback preference starts a chooser that wraps an email intent, and the email text
        // includes the device OS line.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Device OS: Android"))

        fragment.pref(R.string.key_rating)!!.performClick()
        val stars = TestSupport.latestDialog().getCustomView().findViewById<ScaleRatingBar>(R.id.simpleRatingBar)
        // Child 3 is the fourth star. Since child 1 is saved as 2 stars below, the index plus one
        // gives the rating, and four stars leads to the store page rather than the feedback
        // dialog.
        stars.getChildAt(3).performClick()
        TestSupport.settle()
        assertEquals("https://play.google.com/store/apps/details?id=com.zenraro.betanalyser", shadowOf(settings).nextStartedActivity.dataString)

        val notifications = fragment.pref(R.string.notifications_new_message)!!
        notifications.performClick()
        // Notifications are on after launch, so the first click unsubscribes and the second
        // subscribes to matches_v2 again, each with its own toast.
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty())
        assertEquals("Unsubscribed from notifications", ShadowToast.getTextOfLatestToast())
        notifications.performClick()
        assertEquals(setOf("matches_v2"), FirebaseMessaging.getInstance().topics)
        assertEquals("Subscribed to notifications", ShadowToast.getTextOfLatestToast())

        assertEquals("1.5.1", fragment.pref(R.string.key_app_version)!!.summary)
        // The remove-ads preference starts the same monthly subscription flow as the splash
        // button.
        fragment.pref(R.string.key_remove_ads)!!.performClick()
        assertTrue(ShadowLog.getLogsForTag("BillingManager").any { it.msg == "initiatePurchaseFlow(ads_free_monthly, subs)" })

        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun aSubscriberHasNoRemoveAdsSetting() {
        BillingClient.givePurchase("ads_free_monthly", BillingClient.SkuType.SUBS)
        val (_, fragment) = openSettings()
        // When the subscription already exists before settings open, the remove-ads preference is
        // absent, while the version summary is still shown.
        assertNull(fragment.pref(R.string.key_remove_ads))
        assertEquals("1.5.1", fragment.pref(R.string.key_app_version)!!.summary)
    }

    /**
     * Each call to this helper is one purchases update as far as the rating prompt is concerned.
     */
    private fun purchasesUpdate(main: MainActivity) {
        main.billingManager.queryPurchases()
        TestSupport.settle()
    }

    /**
     * Matches only dialogs that are still showing and contain the rating bar, so dismissed prompts
     * are not counted.
     */
    private fun ratingShowing() = ShadowDialog.getShownDialogs().any {
        it.isShowing && it.findViewById<View>(R.id.simpleRatingBar) != null
    }

    @Test
    fun everyThirdPurchasesUpdateAsksForRatingAndLowStarsSaveFeedbackUntilNever() {
        val main = TestSupport.launchMain()
        purchasesUpdate(main)
        assertTrue(!ratingShowing())
        purchasesUpdate(main)
        // The prompt is absent after the first explicit query and appears after the second.
        assertTrue(ratingShowing())

        // Child 1 gives two stars, which opens a feedback dialog instead of the store.
        TestSupport.latestDialog().getCustomView().findViewById<ScaleRatingBar>(R.id.simpleRatingBar).getChildAt(1).performClick()
        TestSupport.settle()
        val feedback = TestSupport.latestDialog()
        feedback.getCustomView().findViewById<EditText>(R.id.rating_feedback).setText("More leagues please")
        feedback.getActionButton(WhichButton.POSITIVE).performClick()
        TestSupport.settle()
        val saved = FirebaseFirestore.getInstance().collection("feedback").documents.values.single()
        // Sending the feedback stores one document in the feedback collection, holding the star
        // count as a float and the typed text.
        assertEquals(2f, saved["user_rating_stars"])
        assertEquals("More leagues please", saved["user_feedback"])

        repeat(3) { purchasesUpdate(main) }
        // Three more updates bring the prompt back, one cycle of three.
        assertTrue(ratingShowing())
        TestSupport.latestDialog().getActionButton(WhichButton.NEGATIVE).performClick()
        repeat(6) { purchasesUpdate(main) }
        // After the negative button, six more updates, which is two full cycles, show no prompt.
        assertTrue(!ratingShowing())
    }

    private fun notify(vararg extras: Pair<String, String>): MainActivity {
        // Every pair becomes a string extra, and MainActivity is launched with that intent as if
        // opened from a notification.
        val bundle = Bundle().apply { extras.forEach { putString(it.first, it.second) } }
        return TestSupport.launchMain(Intent().putExtras(bundle))
    }

    @Test
    fun inAppAndRemoveAdsNotificationsShowTheirDialogOnce() {
        val main = notify("action" to "in_app", "title" to "Derby day", "text" to "Big match tonight",
            "button" to "Read", "link" to "https://example.com/derby")
        val dialog = TestSupport.latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("Derby day", "Big match tonight", "Read"), TestSupport.texts(dialog.getCustomView()))
        dialog.getCustomView().findViewById<View>(R.id.fcm_button).performClick()
        assertEquals("https://example.com/derby", shadowOf(main).nextStartedActivity.dataString)
        // Handling the action empties the intent extras, so the same in-app dialog is not shown
        // again.
        assertTrue(main.intent.extras?.isEmpty ?: true)

        val offer = notify("action" to "remove_ads", "title" to "No ads", "text" to "Go ads free", "button" to "Remove ads")
        TestSupport.latestDialog().getCustomView().findViewById<View>(R.id.fcm_button).performClick()
        assertTrue(ShadowLog.getLogsForTag("BillingManager").any { it.msg == "initiatePurchaseFlow(ads_free_monthly, subs)" })
        assertTrue(!TestSupport.latestDialog().isShowing)
        // The remove-ads button starts the purchase flow and closes its dialog without starting
        // any activity.
        assertNull(shadowOf(offer).nextStartedActivity)

        BillingClient.givePurchase("ads_free_monthly", BillingClient.SkuType.SUBS)
        val offers = { ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.fcm_button) != null } }
        val shownBefore = offers()
        notify("action" to "remove_ads", "title" to "No ads", "text" to "Go ads free", "button" to "Remove ads")
        // With an active subscription, a remove_ads notification adds no dialog containing
        // fcm_button, so the shown count stays the same.
        assertEquals(shownBefore, offers())
    }

    @Test
    fun linkVersionAndMatchNotificationsOpenWhatTheyName() {
        assertEquals("https://example.com/v46",
            shadowOf(notify("action" to "new_version", "version" to "46", "link" to "https://example.com/v46")).nextStartedActivity.dataString)
        // A new_version action with version 46 opens its link. With version 45 nothing is started.
        assertNull(shadowOf(notify("action" to "new_version", "version" to "45", "link" to "https://example.com/v45")).nextStartedActivity)
        assertEquals("https://example.com/story",
            shadowOf(notify("action" to "open_link", "link" to "https://example.com/story")).nextStartedActivity.dataString)
        val match = shadowOf(notify("action" to "match_view", "match_id" to "102")).nextStartedActivity
        assertEquals(MatchActivity::class.java.name, match.component!!.className)
        // match_view starts MatchActivity and passes the match id on as a string extra.
        assertEquals("102", match.getStringExtra("match_id"))
    }
}
