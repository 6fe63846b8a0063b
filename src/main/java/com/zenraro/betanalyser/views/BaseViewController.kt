/*
 * Serves as the billing listener for one activity. Setup completion is forwarded unchanged. Each
 * purchase list first recomputes isMonthlySubscribed and only then tells the activity. The flag
 * stays false until the first list arrives.
 */
package com.zenraro.betanalyser.views

import com.android.billingclient.api.Purchase
import com.zenraro.betanalyser.activities.BaseActivity
import com.zenraro.betanalyser.billing.BillingManager

/**
 * Keeps a screen's subscription state and hands the billing events on to the screen.
 */
class BaseViewController(private val activity: BaseActivity) {

    var isMonthlySubscribed = false
        private set

    val updateListener = UpdateListener()

    inner class UpdateListener : BillingManager.BillingUpdatesListener {
        override fun onBillingClientSetupFinished() {
            activity.onBillingManagerSetupFinished()
        }

        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            // The flag is rebuilt from this list alone, so a list without the monthly SKU sets it
            // back to false.
            isMonthlySubscribed = purchases.any { it.sku == MONTHLY_SUBSCRIPTION_SKU }
            activity.onBillingPurchasesUpdated()
        }
    }

    companion object {
        const val MONTHLY_SUBSCRIPTION_SKU = "ads_free_monthly"
    }
}
