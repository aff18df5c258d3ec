package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener: the answer to
 * {@link BillingClient#acknowledgePurchase}.
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
