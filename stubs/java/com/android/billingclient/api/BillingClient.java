package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Billing library's BillingClient (com.android.billingclient:billing, which
 * no registry here serves). It keeps the real names and only the members this app calls.
 * <p>
 * It plays a store on which nothing has been bought: the connection succeeds, the queried
 * products are listed (a subscription with one offer, without a price unless a test sets one),
 * purchase queries return no purchase, and the purchase flow ends as if the buyer left it.
 * Only a test's own call to {@link #reportPurchaseForTesting} makes it report a purchase.
 * Callbacks are delivered on the calling thread.
 */
public class BillingClient {

    private static final Object LOCK = new Object();
    /** Purchases owned on the stand-in store, by product type; filled only by tests. */
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<String, List<Purchase>>();
    /** Formatted prices of the stand-in store's products; set only by tests. */
    private static final Map<String, String> formattedPrices = new HashMap<String, String>();
    /** Connected clients, told of purchases that tests report. */
    private static final List<BillingClient> connectedClients = new ArrayList<BillingClient>();
    private static int purchaseCount;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        synchronized (LOCK) {
            return ready;
        }
    }

    /**
     * Succeeds at once on every call and never calls onBillingServiceDisconnected; the library
     * connects in the background, may answer with an error code and may report a lost connection
     * later.
     */
    public void startConnection(BillingClientStateListener listener) {
        synchronized (LOCK) {
            ready = true;
            if (!connectedClients.contains(this)) {
                connectedClients.add(this);
            }
        }
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        synchronized (LOCK) {
            if (!ready) {
                listener.onQueryPurchasesResponse(disconnected(), purchases);
                return;
            }
            List<Purchase> owned = ownedPurchases.get(params.getProductType());
            if (owned != null) {
                purchases.addAll(owned);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<ProductDetails>();
        synchronized (LOCK) {
            if (!ready) {
                listener.onProductDetailsResponse(disconnected(), details);
                return;
            }
            // Details come back for every requested id, whatever it is; the library answers only
            // for products set up in the store and leaves unknown ids out of the list.
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                List<ProductDetails.SubscriptionOfferDetails> offers = null;
                if (ProductType.SUBS.equals(product.getProductType())) {
                    List<ProductDetails.PricingPhase> phases = new ArrayList<ProductDetails.PricingPhase>(1);
                    String price = formattedPrices.get(product.getProductId());
                    // Without a test price the offer has no pricing phase at all, whereas an offer
                    // from the library always has at least one.
                    if (price != null) {
                        phases.add(new ProductDetails.PricingPhase(price));
                    }
                    offers = Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(
                        "stand-in-offer:" + product.getProductId(), new ProductDetails.PricingPhases(phases)));
                }
                details.add(new ProductDetails(product.getProductId(), product.getProductType(), offers));
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        BillingResult answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        synchronized (LOCK) {
            if (!ready) {
                answer = disconnected();
            } else {
                for (List<Purchase> purchases : ownedPurchases.values()) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                            purchases.set(i, acknowledged(purchase));
                            answer = result(BillingResponseCode.OK, "");
                        }
                    }
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(answer);
    }

    /**
     * The stand-in has no purchase screen: the flow ends at once as if the buyer left it, and
     * nothing is bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        // The listener runs before this method returns, and activity and params are never read;
        // the library returns first and reports the outcome later, after the buyer leaves its
        // purchase screen.
        purchasesUpdatedListener.onPurchasesUpdated(
            result(BillingResponseCode.USER_CANCELED, "The stand-in store sells nothing."), null);
        return result(BillingResponseCode.OK, "");
    }

    /**
     * For tests only: the stand-in store records a purchase of {@code productId}, made at
     * {@code purchaseTimeMillis} and not yet acknowledged, and tells every connected client's
     * {@link PurchasesUpdatedListener}, as the store does after a purchase flow.
     */
    public static Purchase reportPurchaseForTesting(String productType, String productId,
                                                    long purchaseTimeMillis) {
        Purchase purchase;
        List<BillingClient> clients;
        synchronized (LOCK) {
            purchaseCount++;
            try {
                purchase = new Purchase(new JSONObject()
                    .put("orderId", "GPA.STAND-IN-" + purchaseCount)
                    .put("productId", productId)
                    .put("purchaseTime", purchaseTimeMillis)
                    .put("purchaseState", 0)
                    .put("purchaseToken", "stand-in-token-" + purchaseCount)
                    .put("acknowledged", false)
                    .toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            List<Purchase> owned = ownedPurchases.get(productType);
            if (owned == null) {
                owned = new ArrayList<Purchase>();
                ownedPurchases.put(productType, owned);
            }
            owned.add(purchase);
            clients = new ArrayList<BillingClient>(connectedClients);
        }
        for (BillingClient client : clients) {
            client.purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                Collections.singletonList(purchase));
        }
        return purchase;
    }

    /** For tests only: the price the stand-in store shows for {@code productId} (null: none). */
    public static void setFormattedPriceForTesting(String productId, String formattedPrice) {
        synchronized (LOCK) {
            if (formattedPrice == null) {
                formattedPrices.remove(productId);
            } else {
                formattedPrices.put(productId, formattedPrice);
            }
        }
    }

    /** For tests only: the stand-in store forgets its purchases, prices and clients. */
    public static void resetForTesting() {
        synchronized (LOCK) {
            ownedPurchases.clear();
            formattedPrices.clear();
            for (BillingClient client : connectedClients) {
                client.ready = false;
            }
            connectedClients.clear();
        }
    }

    private static Purchase acknowledged(Purchase purchase) {
        try {
            return new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(),
                purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
