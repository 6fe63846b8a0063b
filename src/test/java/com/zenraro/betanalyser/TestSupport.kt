package com.zenraro.betanalyser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import apiserver.ApiServer
import com.afollestad.materialdialogs.MaterialDialog
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.sun.net.httpserver.HttpServer
import com.zenraro.betanalyser.activities.MainActivity
import com.zenraro.betanalyser.activities.SplashActivity
import com.zenraro.betanalyser.data.helper.AdHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test helpers: a fresh AdHelper per test, an unreachable API server, waiting for the API server's answers, following started activities. */
object TestSupport {

    /**
     * Reflection on AdHelper's private static field "instance". Renaming that field breaks this at
     * run time, not at compile time.
     */
    fun resetAdHelper() {
        AdHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Takes the API server down, so that the app's calls fail as without a network; ApiServer.start() brings it back. */
    fun stopApiServer() {
        // stop(0) below closes the server at once, without waiting for exchanges still in
        // progress.
        val field = ApiServer::class.java.getDeclaredField("server").apply { isAccessible = true }
        (field.get(null) as HttpServer?)?.stop(0)
        // Nulling the field matters: ApiServer.start() returns early while it is set, so it would
        // never build a new server.
        field.set(null, null)
    }

    /** Runs the main looper, its clock moving on, until condition holds (API answers come from OkHttp's threads). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean = { false }): Boolean {
        // Wall-clock time bounds the wait because the answers come from other threads. Each round
        // moves the looper's clock 50 ms, then sleeps 20 ms so those threads can post. With the
        // default condition it runs the full timeout and returns false.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Runs what the main looper holds for the next two seconds. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Starts, as the system would, the activity that from asked for last. */
    fun follow(from: Activity): Activity? {
        // Taking the intent removes it from the queue, so a second call gets the next one, or null
        // when none is left.
        val intent = shadowOf(from).nextStartedActivity ?: return null
        // The intent must name its component; an implicit one throws here.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A launch with a known consent choice, from the splash to the main screen, with today's matches shown. */
    fun launchMain(intent: Intent = Intent()): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent.setClass(app, SplashActivity::class.java)).setup().get()
        // Runs the splash's posted work so it can start the main activity. If it has not, follow
        // returns null and the cast below throws.
        settle()
        val main = follow(splash) as MainActivity
        // The outcome is not checked: after 10 s with no rows, the activity is returned anyway.
        idleUntil { rows(main).isNotEmpty() }
        return main
    }

    /** The list of the main screen's visible day. */
    fun list(main: MainActivity): RecyclerView {
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        // Finds the current page by the tag FragmentPagerAdapter gives its fragments,
        // "android:switcher:<pager id>:<position>". This depends on the pager using that kind of
        // adapter.
        val page = main.supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pager.currentItem)
        // Throws if that page or its view does not exist yet.
        return page!!.view!!.findViewById(R.id.recyclerView)
    }

    /** The texts of each row that the visible day's list shows. */
    fun rows(main: MainActivity): List<List<String>> {
        // Runs pending main-thread work first, so the list shows its latest data.
        shadowOf(Looper.getMainLooper()).idle()
        val list = list(main)
        // Only the rows laid out as child views are counted, not every item the adapter holds.
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /**
     * Fails when no dialog has been shown or when the latest one is not a MaterialDialog.
     */
    fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** The texts of the visible text views under view, in layout order. */
    fun texts(view: View?): List<String> = when {
        // A hidden parent drops its whole subtree, while shown views with zero size still count.
        view == null || view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are left out.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
