/*
 * Shows the settings fragment built from the current billing state rather than from launch extras.
 * onCreate only starts the billing manager. initAdsOrViews and removeAdsOrViews both rebuild the
 * fragment, so whichever of them is called builds it with the subscription flags known at that
 * moment.
 */
package com.zenraro.betanalyser.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.fragments.SettingsFragment

/**
 * Hosts the settings once the purchases are known, so the fragment can offer or hide "remove ads".
 */
class SettingsActivity : BaseActivity() {

    override var LOG_CAT: String = "SettingsActivity"

    override val layoutResId: Int
        get() = R.layout.activity_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar: Toolbar = findViewById(R.id.detail_toolbar)
        title = resources.getString(R.string.nav_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.run { setDisplayHomeAsUpEnabled(true) }

        // Nothing is shown until one of the two hooks below calls showSettings.
        initBillingManager()
    }

    override fun beforeInitOrRemove() {
        // nothing
    }

    override fun initAdsOrViews() {
        showSettings()
    }

    override fun removeAdsOrViews() {
        showSettings()
    }

    /**
     * Each call builds a new fragment and replaces the current one, so the screen reflects the
     * flags from the latest call only.
     */
    private fun showSettings() {
        val arguments = Bundle()
        arguments.putBoolean("isMonthlySubscribed", isMonthlySubscribed())
        arguments.putBoolean("areSubscriptionsSupported", areSubscriptionsSupported())
        val fragment = SettingsFragment()
        fragment.arguments = arguments
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
