package com.zenraro.betanalyser.billing;

/**
 * Gives a screen's fragments and helpers access to its billing state.
 */
public interface BillingProvider {
    BillingManager getBillingManager();

    /**
     * Separate from areSubscriptionsSupported: a device may support subscriptions while the user
     * holds none.
     */
    boolean isMonthlySubscribed();

    boolean areSubscriptionsSupported();
}
