package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's BillingClientStateListener: told when the connection
 * to the store is set up or lost.
 */
public interface BillingClientStateListener {

    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
