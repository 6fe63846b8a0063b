/*
 * Handles a tapped push notification by copying the launching intent's string extras into locals,
 * removing them from the intent, and then carrying out the one action named by the "action" extra.
 * That action can show a dialog with a link button, open a link only when a newer version code is
 * announced, open a link, open a match screen, or offer a subscription purchase. All of this runs
 * inside the constructor, so creating the object is what performs it. Without extras, or without a
 * known action, nothing is shown or started.
 */
package com.zenraro.betanalyser.data.handler

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.bumptech.glide.Glide
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.activities.MatchActivity
import com.zenraro.betanalyser.billing.BillingManager

class NotificationHandler {

    companion object {
        private const val LOG_CAT = "NotificationHandler"
        private const val IN_APP = "in_app"
        private const val NEW_VERSION = "new_version"
        private const val MATCH_VIEW = "match_view"
        private const val OPEN_LINK = "open_link"
        private const val REMOVE_ADS = "remove_ads"
    }

    /**
     * billingManager is used only by the remove-ads button, and isMonthlySubscribed only decides
     * whether that dialog appears.
     */
    constructor(context: Context, intent: Intent, billingManager: BillingManager, isMonthlySubscribed: Boolean) {
        // click on a FCM notification
        val extras = intent.extras

        extras?.let {
            var action: String? = null
            var text: String? = null
            var image: String? = null
            var button: String? = null
            var link: String? = null
            var version: String? = null
            var title: String? = null
            var matchId: String? = null
            // Known keys fill their locals, and other keys are only logged. Each known value is
            // cast to String, so a non-string value under a known key throws ClassCastException.
            for (key in it.keySet()) {
                val value = intent.extras?.get(key)
                Log.d(LOG_CAT, "FCM - Key: $key Value: $value")
                when (key) {
                    "link" -> link = value as String
                    "action" -> action = value as String
                    "version" -> version = value as String
                    "text" -> text = value as String
                    "button" -> button = value as String
                    "image" -> image = value as String
                    "title" -> title = value as String
                    "match_id" -> matchId = value as String
                }
                // Each extra is removed after it is read, so if this intent is handled again it
                // yields no action and nothing repeats.
                intent.removeExtra(key)
            }

            // A null action, or one that matches none of the cases below, does nothing.
            action?.let { action ->
                when (action) {
                    IN_APP -> {
                        // if FCM notification is of type "new in app notification", shows a popup with a link
                        val dialog = MaterialDialog(context)
                                .cancelable(true)
                                .cancelOnTouchOutside(true)
                        // Fields whose extras were missing stay null and are set as null text.
                        dialog.customView(R.layout.fcm_in_app_notification, scrollable = true)
                        dialog.show()
                        val button_: Button = dialog.getCustomView()!!.findViewById(R.id.fcm_button)
                        val title_: TextView = dialog.getCustomView()!!.findViewById(R.id.fcm_title)
                        val text_: TextView = dialog.getCustomView()!!.findViewById(R.id.fcm_text)
                        val image_: ImageView = dialog.getCustomView()!!.findViewById(R.id.fcm_image)
                        title_.text = title
                        text_.text = text
                        button_.text = button
                        Glide.with(context).load(image).into(image_)
                        // The button opens the link in whatever app handles ACTION_VIEW. The
                        // dialog is not closed here, so it stays open behind that app.
                        button_.setOnClickListener {
                            val intent = Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link))
                            context.startActivity(intent)
                        }
                    }
                    // The installed versionCode is compared with the version extra parsed as an
                    // integer. For example, installed 41 with "42" opens the link, while "41" or
                    // "40" does nothing. A missing version throws from !!, and non-numeric text
                    // throws from parseInt.
                    NEW_VERSION -> {
                        // if FCM notification is of type "new version available" and the notified version code
                        // is newer than the installed one, opens the given link
                        if (context.packageManager.getPackageInfo(context.packageName, 0).versionCode < Integer.parseInt(version!!)) {
                            val intent = Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link))
                            context.startActivity(intent)
                        }
                    }
                    // The link is opened with no version or subscription check.
                    OPEN_LINK -> {
                        // if FCM notification is of type "new link", just opens an url into an external browser
                        val intent = Intent(Intent.ACTION_VIEW,
                                Uri.parse(link))
                        context.startActivity(intent)
                    }
                    MATCH_VIEW -> {
                        // if FCM notification is of type "open match", just opens a match activity
                        val intent = Intent(context, MatchActivity::class.java)
                        // The match id goes to MatchActivity under "match_id" and may be null if
                        // that extra was absent.
                        intent.putExtra("match_id", matchId)
                        context.startActivity(intent)
                    }
                    REMOVE_ADS -> {
                        // Monthly subscribers get no dialog for this action.
                        if (!isMonthlySubscribed) {
                            // if FCM notification is of type "remove ads"
                            val dialog = MaterialDialog(context)
                                    .cancelable(true)
                                    .cancelOnTouchOutside(true)
                            // This reuses the in-app layout, so the same four fields are filled.
                            // Only the button's behaviour differs.
                            dialog.customView(R.layout.fcm_in_app_notification, scrollable = true)
                            dialog.show()
                            val button_: Button = dialog.getCustomView()!!.findViewById(R.id.fcm_button)
                            val title_: TextView = dialog.getCustomView()!!.findViewById(R.id.fcm_title)
                            val text_: TextView = dialog.getCustomView()!!.findViewById(R.id.fcm_text)
                            val image_: ImageView = dialog.getCustomView()!!.findViewById(R.id.fcm_image)
                            title_.text = title
                            text_.text = text
                            button_.text = button
                            Glide.with(context).load(image).into(image_)
                            button_.setOnClickListener {
                                // A click starts the purchase flow for the "ads_free_monthly"
                                // product with type "subs", then cancels the dialog.
                                billingManager.initiatePurchaseFlow("ads_free_monthly", "subs")
                                dialog.cancel()
                            }
                        }
                    }
                }
            }
        }
    }
}
