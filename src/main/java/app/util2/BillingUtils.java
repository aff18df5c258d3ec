package app.util2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Utilities for working with the Google Play Billing Library.
 */
public abstract class BillingUtils {

    /**
     * Return the value of the first pricing phase of the first offer in the supplied product
     * details object, or {@code null} if there is none.
     */
    public static String getPriceString (ProductDetails productDetails) {
        // Follows the first entry at each level; a null or empty list at any level gives null.
        String skuId = null;
        if (productDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> priceList =
                productDetails.getSubscriptionOfferDetails();
            if (priceList != null && priceList.size() > 0) {
                ProductDetails.SubscriptionOfferDetails firstPrice =
                    priceList.get(0);
                List<ProductDetails.PricingPhase> phaseList =
                    firstPrice.getPricingPhases().getPricingPhaseList();
                if (phaseList != null && phaseList.size() > 0) {
                    skuId = phaseList.get(0).getFormattedPrice();
                }
            }
        }
        return (skuId);
    }

    /**
     * Returns the first purchase, in list order, whose getProducts() list contains sku; a null list or no
     * match gives null.
     */
    public static Purchase findPurchase (List purchaseList,
                                                 String sku) {
        if (purchaseList != null) {
            // Every element must be a Purchase.
            for (Object item : purchaseList) {
                Purchase purchase = (Purchase) item;
                List<String> skuList = purchase.getProducts();
                if (skuList != null &&
                        skuList.contains(sku)) {
                    return (purchase);
                }
            }
        }
        return (null);
    }

    /**
     * Determine whether the specified billing API result is OK.
     *
     * @param result A billing result object returned by a Billing API method.
     * @return {@code true} if the result is OK.
     */
    public static boolean isOk (BillingResult result) {
        return (result.getResponseCode() == 0);  // response code OK
    }

}
