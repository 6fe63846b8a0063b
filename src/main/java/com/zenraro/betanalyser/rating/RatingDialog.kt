/*
 * Shows a star rating dialog and routes the answer. Ratings at or above a remote-config threshold
 * open the app's store page. Lower ratings open a feedback form whose text and device details are
 * saved to a Firestore collection. The dialog and its rating listener are built once in the
 * constructor. show displays it every time, while showWithThreshold counts calls in shared
 * preferences and shows it only on some of them, unless the user chose never.
 */
package com.zenraro.betanalyser.rating

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.zenraro.betanalyser.R
import com.willy.ratingbar.ScaleRatingBar

class RatingDialog (var context: Context?) {

    private val ratingBar: ScaleRatingBar
    internal var ratingDialog: MaterialDialog

    init {
        // context must be non-null at construction, because it is dereferenced with !! here.
        ratingDialog = MaterialDialog(context!!)
            .cancelable(true)
            .cancelOnTouchOutside(true)
            .positiveButton(R.string.rating_dialog_maybe_later)
            .customView(R.layout.rating_dialog, null, true)

        val customView = ratingDialog.getCustomView()!!
        ratingBar = customView.findViewById(R.id.simpleRatingBar)
        // After a rating is picked, this waits 500 ms and closes the rating dialog, then compares.
        // With threshold 4, a rating of 4 opens the store URL and 3.5 opens the feedback form.
        ratingBar.setOnRatingChangeListener { _, rating ->
            Handler().postDelayed({
                ratingDialog.cancel()
                val ratingThreshold = FirebaseRemoteConfig.getInstance().getLong(RATING_THRESHOLD)
                val ratingFloat = rating.toFloat()
                if (ratingFloat >= ratingThreshold) {
                    val redirectToPlayStore = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.zenraro.betanalyser"))
                    this.context?.startActivity(redirectToPlayStore)
                } else {
                    val feedbackDialog = MaterialDialog(this.context!!)
                        .cancelable(true)
                        .cancelOnTouchOutside(true)
                        .customView(
                            R.layout.rating_dialog_feedback,
                            null,
                            true
                        )
                    // Submit puts the OS and app versions, device fields, star rating and typed
                    // feedback into one map and adds it as a new document; the outcome is only
                    // logged.
                    feedbackDialog.positiveButton(R.string.rating_dialog_submit) { feedbackDialog ->
                        val customViewFeedback = feedbackDialog.getCustomView()!!
                        val textView = customViewFeedback.findViewById<TextView>(R.id.rating_feedback)
                        val userDataToFirebase = HashMap<String, Any>()
                        with (userDataToFirebase) {
                            put("device_os", "Android")
                            put("device_os_version", Build.VERSION.RELEASE)
                            put("app_version", "1.5.1")
                            put("device_brand", Build.BRAND)
                            put("device_model", Build.MODEL)
                            put("device_manufacturer", Build.MANUFACTURER)
                            put("user_rating_stars", ratingFloat)
                            put("user_feedback", textView.text.toString())

                        }

                        val db = FirebaseFirestore.getInstance()
                        db.collection("feedback")
                            .add(userDataToFirebase)
                            .addOnSuccessListener { documentReference -> Log.d(
                                LOG_CAT, "DocumentSnapshot added with ID: " + documentReference.id
                            ) }
                            .addOnFailureListener { e -> Log.w(LOG_CAT, "Error adding document", e) }
                    }
                    // Cancel just lets the feedback dialog close.
                    feedbackDialog.negativeButton(R.string.rating_dialog_cancel) { feedbackDialog ->
                    }
                    feedbackDialog.show()
                }
            }, 500)
        }
    }

    fun show() {
        showDialog()
    }

    /**
     * Every call advances the stored counter through isThresholdReached, even when nothing is
     * shown. The never button is attached only here, so once it is added it also appears when show
     * is later used on the same instance.
     */
    fun showWithThreshold() {
        if (isThresholdReached()) {
            // Tapping never stores a flag that makes isThresholdReached return false on every
            // later call.
            ratingDialog.negativeButton(R.string.rating_dialog_never) {
                val ratingSPEditor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                ratingSPEditor.putBoolean(context?.getString(R.string.rating_never_pref), true)
                ratingSPEditor.apply()
            }
            showDialog()
        }
    }

    /**
     * Exceptions thrown while showing are reported to Crashlytics instead of propagating.
     */
    private fun showDialog() {
        try { ratingDialog.show() }
        catch (e: Exception) { Crashlytics.logException(e) }
    }

    /**
     * The counter, which defaults to 1, is read before being written back incremented, so the
     * check uses the old value. With rating_session 3, successive calls see 1, 2 and 3, and only
     * the third returns true, then the sixth, and so on.
     */
    private fun isThresholdReached(): Boolean {
        val ratingSharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val ratingSPEditor = ratingSharedPref.edit()
        val ratingThresholdPref = ratingSharedPref.getInt(context?.getString(R.string.rating_threshold_pref), 1)
        val ratingNeverPref = ratingSharedPref.getBoolean(context?.getString(R.string.rating_never_pref), false)
        val ratingThresholdConfig = FirebaseRemoteConfig.getInstance().getLong(RATING_SESSION).toInt()
        Log.d(LOG_CAT, "ratingThresholdPref: $ratingThresholdPref")
        Log.d(LOG_CAT, "ratingThresholdConfig: $ratingThresholdConfig")
        Log.d(LOG_CAT, "ratingNever: $ratingNeverPref")

        ratingSPEditor.putInt(context?.getString(R.string.rating_threshold_pref) , ratingThresholdPref + 1)
        ratingSPEditor.apply()

        return ratingThresholdPref % ratingThresholdConfig == 0 && !ratingNeverPref
    }

    companion object {
        private const val LOG_CAT = "RatingDialog"
        private const val RATING_SESSION = "rating_session"
        private const val RATING_THRESHOLD = "rating_threshold"
    }
}
