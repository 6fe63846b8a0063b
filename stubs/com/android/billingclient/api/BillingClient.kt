/*
 * Stand-in for the Play billing client (com.android.billingclient.api, 1.x API), which cannot be
 * had here. It connects at once, supports subscriptions and answers unpaid: the account owns
 * nothing and a purchase flow ends without a purchase. Only a test's own call to givePurchase can
 * make the account own something; nothing in the app calls it.
 */
package com.android.billingclient.api

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.os.Handler
import android.os.Looper

class Purchase(val sku: String, val purchaseToken: String)

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}

class BillingFlowParams private constructor(val sku: String?, val skuType: String?) {
    class Builder {
        private var sku: String? = null
        private var skuType: String? = null
        fun setSku(sku: String) = apply { this.sku = sku }
        fun setType(type: String) = apply { skuType = type }
        fun build() = BillingFlowParams(sku, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    private val main = Handler(Looper.getMainLooper())
    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        main.post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResponse.OK)
        }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Every feature counts as supported here, whereas the library asks the Play service, which can
     * answer that it is not.
     */
    fun isFeatureSupported(feature: String) = BillingResponse.OK

    fun queryPurchases(skuType: String) =
        PurchasesResult(BillingResponse.OK, account().filter { it.first == skuType }.map { it.second })

    /** The user leaves the flow without paying, unless a test gave the account this product. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        // No purchase screen opens here, unlike the library's flow.
        main.post {
            val owned = account().filter { it.first == params.skuType }.map { it.second }
            if (owned.any { it.sku == params.sku }) listener.onPurchasesUpdated(BillingResponse.OK, owned)
            else listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
        }
        return BillingResponse.OK
    }

    companion object {
        private var accountOwner: Any? = null
        private val purchases = ArrayList<Pair<String, Purchase>>()

        /** The store account of the running application: empty for each new one. */
        private fun account(): MutableList<Pair<String, Purchase>> {
            val app = ActivityThread.currentApplication()
            if (app !== accountOwner) {
                accountOwner = app
                purchases.clear()
            }
            return purchases
        }

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** For tests only: the account now owns this product. */
        @JvmStatic
        fun givePurchase(sku: String, skuType: String) {
            account().add(skuType to Purchase(sku, "test-token-$sku"))
        }
    }
}
