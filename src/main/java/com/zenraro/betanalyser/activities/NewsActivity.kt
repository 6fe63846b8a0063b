/*
 * Shows the news list in a fragment below a toolbar with an up button, and opens a tapped item's
 * link through a view intent for whatever app handles it. The fragment is added only on a fresh
 * start. The banner is started only when the launching intent does not mark the user as a monthly
 * subscriber.
 */
package com.zenraro.betanalyser.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.adapter.NewsAdapter
import com.zenraro.betanalyser.data.model.New
import com.zenraro.betanalyser.fragments.NewsFragment

/**
 * The news list; tapping a news item opens its link.
 */
class NewsActivity : BaseActivity(), NewsAdapter.MyViewHolder.NewListener {

    override var LOG_CAT: String = "NewsActivity"

    override val layoutResId: Int
        get() = R.layout.activity_news

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar: Toolbar = findViewById(R.id.detail_toolbar)
        title = resources.getString(R.string.nav_news)
        setSupportActionBar(toolbar)
        supportActionBar?.run { setDisplayHomeAsUpEnabled(true) }

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another here would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, NewsFragment()).commit()
        }

        // Subscribers get no banner, as on the match screen.
        if (!intent.getBooleanExtra(MatchActivity.IS_MONTHLY_SUBSCRIBED, false)) {
            initAdsOrViews()
        }
    }

    override fun onNewResultClick(view: View, item: New) {
        // The link is parsed as it arrives from the server and handed to the system to choose an
        // app for it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.link)))
    }

    override fun beforeInitOrRemove() {
        // nothing
    }

    override fun initAdsOrViews() {
        initBannerAdMob()
    }

    override fun removeAdsOrViews() {
        // nothing
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen rather than navigating to a declared parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
