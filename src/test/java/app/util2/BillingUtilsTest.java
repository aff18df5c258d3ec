/*
 * Checks BillingUtils' helpers over the Android billing library's types: picking a purchase by
 * product id, reading a result code, and taking a display price from product details. The products
 * come from a BillingClient whose testing hooks set prices. resetStore clears that state after
 * each test, so a price set in one test does not reach another.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingUtilsTest {

    static final String MONTH = "organizer.5_effective_features_for_a_month";
    static final String YEAR = "organizer.5_effective_features_for_a_year";

    @After
    public void resetStore() {
        BillingClient.resetForTesting();
    }

    /**
     * Builds a Purchase from its JSON text; only the order and product fields matter to these
     * tests.
     */
    static Purchase purchase(String json) throws Exception {
        return new Purchase(json, "");
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The stand-in store's details of the two subscriptions, in query order. */
    static List<ProductDetails> queryProducts() {
        // The purchase and connection listeners do nothing, because the query below needs only a
        // built and started client.
        BillingClient client = BillingClient.newBuilder(null).enablePendingPurchases()
            .setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                }
            }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }
        });
        // Filled only inside the response callback and returned right after the query call, so the
        // callers' get(0) needs the response to arrive before queryProductDetailsAsync returns.
        final List<ProductDetails> answer = new ArrayList<ProductDetails>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Arrays.asList(
            QueryProductDetailsParams.Product.newBuilder().setProductId(MONTH).setProductType("subs").build(),
            QueryProductDetailsParams.Product.newBuilder().setProductId(YEAR).setProductType("subs").build()))
            .build(), new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                    answer.addAll(list);
                }
            });
        return answer;
    }

    @Test
    public void findPurchasePicksTheFirstPurchaseListingTheProduct() throws Exception {
        Purchase other = purchase("{\"orderId\":\"A\",\"productId\":\"other\"}");
        Purchase first = purchase("{\"orderId\":\"B\",\"productIds\":[\"x\",\"" + MONTH + "\"]}");
        Purchase second = purchase("{\"orderId\":\"C\",\"productId\":\"" + MONTH + "\"}");

        // Both first and second carry MONTH, first in a productIds array and second in a single
        // productId field; list order decides, so first is returned, and other, which lists
        // neither product, is passed over.
        assertSame(first, BillingUtils.findPurchase(Arrays.asList(other, first, second), MONTH));
        assertNull(BillingUtils.findPurchase(Arrays.asList(other, first, second), YEAR));
        // An empty or null list gives null rather than failing.
        assertNull(BillingUtils.findPurchase(Collections.emptyList(), MONTH));
        assertNull(BillingUtils.findPurchase(null, MONTH));
    }

    @Test
    public void isOkOnlyForResponseCodeOk() {
        assertTrue(BillingUtils.isOk(result(BillingClient.BillingResponseCode.OK)));
        // Only OK counts: a cancel by the user and a lost connection are both failures.
        assertFalse(BillingUtils.isOk(result(BillingClient.BillingResponseCode.USER_CANCELED)));
        assertFalse(BillingUtils.isOk(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)));
    }

    @Test
    public void priceStringIsTheFirstPhasePriceOfTheFirstOffer() {
        // Set before the query so the monthly product's offer carries this price; the yearly
        // product gets none.
        BillingClient.setFormattedPriceForTesting(MONTH, "1,99 €");
        List<ProductDetails> products = queryProducts();

        assertEquals(MONTH, products.get(0).getProductId());
        // The price text comes back exactly as the store formatted it.
        assertEquals("1,99 €", BillingUtils.getPriceString(products.get(0)));
        // The store knows no price for the yearly product: its offer has no pricing phase.
        assertEquals(YEAR, products.get(1).getProductId());
        assertNull(BillingUtils.getPriceString(products.get(1)));
        // A null product gives null.
        assertNull(BillingUtils.getPriceString(null));
    }
}
