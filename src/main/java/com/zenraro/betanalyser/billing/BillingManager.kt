package com.zenraro.betanalyser.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zenraro.betanalyser.data.helper.AdHelper

/**
 * Connects to the billing client as soon as it is created; once set up, it tells the listener and
 * queries the purchases, which reach the listener as well as every purchase the client reports.
 */
class BillingManager(private val activity: Activity, private val updatesListener: BillingUpdatesListener) :
    PurchasesUpdatedListener {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /**
     * The client reports every purchase result back to this object through onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(activity).setListener(this).build()

    /** The client's answer to the connection; BILLING_MANAGER_NOT_INITIALIZED until it comes. */
    var billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED
        private set

    /**
     * Connects during construction, so the listener may be called at any later moment;
     * billingClientResponseCode stays BILLING_MANAGER_NOT_INITIALIZED until the answer arrives.
     */
    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                Log.d(LOG_CAT, "Setup finished. Response code: $responseCode")
                billingClientResponseCode = responseCode
                // On any other response the listener hears nothing and no purchases are queried.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    updatesListener.onBillingClientSetupFinished()
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                // A lost connection resets the code; nothing in this class reconnects.
                billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED
            }
        })
    }

    /** Subscriptions, where they are supported, and in-app products owned by the user. */
    fun queryPurchases() {
        // A failed query adds nothing for its type, so the listener always gets a list, empty when
        // nothing is owned or both queries fail.
        val owned = ArrayList<Purchase>()
        if (areSubscriptionsSupported()) {
            val subscriptions = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (subscriptions.responseCode == BillingClient.BillingResponse.OK) owned.addAll(subscriptions.purchasesList)
        }
        val inApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (inApp.responseCode == BillingClient.BillingResponse.OK) owned.addAll(inApp.purchasesList)
        updatesListener.onPurchasesUpdated(owned)
    }

    fun areSubscriptionsSupported() =
        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK

    /**
     * billingType is a BillingClient.SkuType value such as SUBS or INAPP.
     */
    fun initiatePurchaseFlow(skuId: String, billingType: String) {
        Log.d(LOG_CAT, "initiatePurchaseFlow($skuId, $billingType)")
        val params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build()
        billingClient.launchBillingFlow(activity, params)
    }

    /**
     * Cancelled or failed flows are only logged; an OK response with a null list is handled the
     * same way.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            // Purchase success: purchases are queried again when the user comes back to a screen.
            AdHelper.getInstance().setTriggerRemoveAds()
            updatesListener.onPurchasesUpdated(purchases)
        } else {
            Log.d(LOG_CAT, "onPurchasesUpdated() got response code: $responseCode")
        }
    }

    companion object {
        const val BILLING_MANAGER_NOT_INITIALIZED = -1
        private const val LOG_CAT = "BillingManager"
    }
}
