package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The stand-in store reports nothing bought unless a test reports a purchase. */
public class BillingClientStandInTest {

    static final String MONTH = "organizer.5_effective_features_for_a_month";

    final List<BillingResult> updates = new ArrayList<BillingResult>();
    final List<List<Purchase>> updatedPurchases = new ArrayList<List<Purchase>>();
    BillingClient client;

    @Before
    public void connect() {
        client = BillingClient.newBuilder(null).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                updates.add(billingResult);
                updatedPurchases.add(purchases);
            }
        }).build();
        final List<BillingResult> setup = new ArrayList<BillingResult>();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                setup.add(billingResult);
            }
        });
        assertEquals(BillingClient.BillingResponseCode.OK, setup.get(0).getResponseCode());
    }

    @After
    public void resetStore() {
        BillingClient.resetForTesting();
    }

    List<Purchase> queryPurchases() {
        final List<Purchase> answer = new ArrayList<Purchase>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
            new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    assertEquals(BillingClient.BillingResponseCode.OK, billingResult.getResponseCode());
                    answer.addAll(purchases);
                }
            });
        return answer;
    }

    ProductDetails monthProduct() {
        final List<ProductDetails> answer = new ArrayList<ProductDetails>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
            QueryProductDetailsParams.Product.newBuilder().setProductId(MONTH).setProductType("subs").build())).build(),
            new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                    answer.addAll(list);
                }
            });
        return answer.get(0);
    }

    @Test
    public void nothingIsBoughtByDefault() {
        assertTrue(queryPurchases().isEmpty());
    }

    @Test
    public void purchaseFlowEndsWithoutPurchase() {
        ProductDetails product = monthProduct();
        String offerToken = product.getSubscriptionOfferDetails().get(0).getOfferToken();
        BillingResult launched = client.launchBillingFlow(null, BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(offerToken).build()))
            .build());

        assertEquals(BillingClient.BillingResponseCode.OK, launched.getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, updates.get(0).getResponseCode());
        assertNull(updatedPurchases.get(0));
        assertTrue(queryPurchases().isEmpty());
    }

    @Test
    public void aTestsReportedPurchaseIsToldAndFoundAndCanBeAcknowledged() {
        Purchase reported = BillingClient.reportPurchaseForTesting("subs", MONTH, 1700000000000L);

        assertEquals(BillingClient.BillingResponseCode.OK, updates.get(0).getResponseCode());
        assertEquals(Collections.singletonList(reported), updatedPurchases.get(0));
        assertEquals(Collections.singletonList(MONTH), reported.getProducts());
        assertEquals(Purchase.PurchaseState.PURCHASED, reported.getPurchaseState());
        assertEquals(1700000000000L, reported.getPurchaseTime());
        assertFalse(reported.isAcknowledged());

        final List<BillingResult> acknowledged = new ArrayList<BillingResult>();
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(reported.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    acknowledged.add(billingResult);
                }
            });
        assertEquals(BillingClient.BillingResponseCode.OK, acknowledged.get(0).getResponseCode());

        List<Purchase> found = queryPurchases();
        assertEquals(1, found.size());
        assertEquals(reported.getOrderId(), found.get(0).getOrderId());
        assertTrue(found.get(0).isAcknowledged());
    }

    @Test
    public void resetForgetsPurchasesAndDisconnects() {
        BillingClient.reportPurchaseForTesting("subs", MONTH, 1700000000000L);
        BillingClient.resetForTesting();

        assertFalse(client.isReady());
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }
        });
        assertTrue(queryPurchases().isEmpty());
    }
}
