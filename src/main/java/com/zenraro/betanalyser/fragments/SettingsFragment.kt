/*
 * Builds the settings screen from the main preference XML and attaches behaviour to its entries:
 * feedback email, rating dialog, remove-ads purchase, notification topic toggle and version label.
 * onCreatePreferences reads two subscription flags from the fragment arguments. It then calls
 * onSharedPreferenceChanged once for each of five keys, so each key's handler is attached at
 * creation and not only when a stored value changes. The listener is registered in onResume and
 * removed in onPause. While the screen is visible, a stored value change reruns the matching
 * branch. The remove-ads purchase goes through the hosting SettingsActivity's billing manager.
 */
package com.zenraro.betanalyser.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.activities.SettingsActivity
import com.zenraro.betanalyser.rating.RatingDialog

class SettingsFragment: PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

	private lateinit var firebaseRemoteConfig: FirebaseRemoteConfig
	private var isMonthlySubscribed: Boolean = false
	private var userRatingStars: Float = 0.0f
	private var sharedPreferences: SharedPreferences? = null
	private var areSubscriptionsSupported = false

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		addPreferencesFromResource(R.xml.pref_main)
		// Arguments must be set before creation or the !! throws. A missing flag reads as false,
		// and an unsupported-subscriptions flag of false removes the remove-ads entry.
		val bundle: Bundle = this.arguments!!
		isMonthlySubscribed = bundle.getBoolean("isMonthlySubscribed")
		areSubscriptionsSupported = bundle.getBoolean("areSubscriptionsSupported")
		firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
		// These direct calls attach the click and change handlers at startup. The listener never
		// reads its sharedPreferences argument, only the key.
		onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_send_feedback))
		onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_rating))
		onSharedPreferenceChanged(sharedPreferences, getString(R.string.notifications_new_message))
		onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_app_version))
		onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_remove_ads))
	}

	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String) {
		val pref: Preference? = findPreference(key)
		// Nothing is attached while detached, because every handler needs the activity or its
		// context.
		if (null == this.activity) {
			return
		}

		if (key == getString(R.string.key_send_feedback)) {
			if (pref != null) {
				pref.onPreferenceClickListener =
					Preference.OnPreferenceClickListener {
						sendFeedback(this.activity)
						true
					}
			}
		} else if (key == getString(R.string.key_rating)) {
			if (pref != null) {
				pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
					val ratingDialog = RatingDialog(this.context)
					ratingDialog.show()
					true
				}
			}
		} else if (key == getString(R.string.key_remove_ads)) {
			// There are three outcomes. If subscriptions are unsupported, the entry is removed. If
			// they are supported and the user already has the monthly plan, it is also removed.
			// Otherwise tapping it starts the monthly subscription purchase.
			if (areSubscriptionsSupported) {
				if (isMonthlySubscribed) {
					preferenceScreen.removePreference(pref)
				} else {
					// The activity is cast to SettingsActivity only when tapped, so a different
					// host fails at that moment.
					pref?.onPreferenceClickListener =
							Preference.OnPreferenceClickListener {
								(this.activity as SettingsActivity)
										.billingManager
										.initiatePurchaseFlow("ads_free_monthly", "subs")
								true
							}
				}
			} else {
				preferenceScreen.removePreference(pref)
			}

		} else if (key == getString(R.string.notifications_new_message)) {
			// Returning true lets the toggle store its new value. The cast assumes the entry
			// stores a boolean. Each change subscribes to or unsubscribes from the same messaging
			// topic and shows a confirming toast.
			pref?.onPreferenceChangeListener =
					Preference.OnPreferenceChangeListener { _, newValue ->
						val isSelected: Boolean = newValue as Boolean

						val topic: String = getString(R.string.default_notification_default_topic)

						if (isSelected) {
							FirebaseMessaging.getInstance().subscribeToTopic(topic)
							Toast.makeText(this.activity!!.baseContext, getString(R.string.msg_subscribed), Toast.LENGTH_SHORT).show()
						} else {
							FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
							Toast.makeText(this.activity!!.baseContext, getString(R.string.msg_unsubscribed), Toast.LENGTH_SHORT).show()
						}
						true
					}

		} else if (key == getString(R.string.key_app_version)) {
			val versionPref: Preference? = findPreference(getString(R.string.key_app_version))
			versionPref?.summary = "1.5.1"
		}
	}

	/**
	 * Paired with onPause, so change callbacks arrive only while the fragment is resumed.
	 */
	override fun onResume() {
		super.onResume()
		preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
	}

	override fun onPause() {
		super.onPause()
		preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
	}

	private fun sendFeedback(context: Context?) {

		// The body starts with two blank lines and a separator. Below that come the OS version,
		// app version, brand, model and manufacturer, so each message carries device details.
		val s = "\n"+"\n"+"-----------------------------"+"\n"+"Please don't remove this information"+
				"\n"+"Device OS: Android "+
				"\n"+"Device OS version: "+
				Build.VERSION.RELEASE+"\n"+"App Version: 1.5.1" + "\n"+
				"Device Brand: "+ Build.BRAND+ "\n" +"Device Model: " +
				Build.MODEL + "\n" +
				"Device Manufacturer: "+ Build.MANUFACTURER
		val emailIntent = Intent(Intent.ACTION_SEND)
		// The message/rfc822 type steers the chooser toward email apps.
		emailIntent.type = "message/rfc822"
		emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@feedback.example"))
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BetAnalyser support")
		emailIntent.putExtra(Intent.EXTRA_TEXT, s)
		// A null context skips the send, and any failure to start the chooser is swallowed, so
		// nothing is shown to the user.
		try {
			context?.startActivity(
				Intent.createChooser(
					emailIntent,
					context.getString(R.string.choose_email_client)
				)
			)
		} catch (ignored: Exception) {
		}

	}
}
