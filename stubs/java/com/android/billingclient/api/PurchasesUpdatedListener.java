package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library's PurchasesUpdatedListener: told when purchases change,
 * e.g. after a purchase flow. {@code purchases} is null when nothing was bought.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
