package app.util2;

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
    public static String getFirstSku (com.android.billingclient.api.e_2 productDetails) {
        // Follows the first entry at each level; a null or empty list at any level gives null.
        String skuId = null;
        if (productDetails != null) {
            List<com.android.billingclient.api.e_2.d_2> priceList =
                productDetails.d();
            if (priceList != null && priceList.size() > 0) {
                com.android.billingclient.api.e_2.d_2 firstPrice =
                    priceList.get(0);
                List<com.android.billingclient.api.e_2.b_2> phaseList =
                    firstPrice.b().a();
                if (phaseList != null && phaseList.size() > 0) {
                    skuId = phaseList.get(0).a();
                }
            }
        }
        return (skuId);
    }

    /**
     * Returns the first purchase, in list order, whose c() list contains sku; a null list or no
     * match gives null.
     */
    public static Purchase findPurchaseWithSku (List purchaseList,
                                                 String sku) {
        if (purchaseList != null) {
            // Every element must be a Purchase.
            for (Object item : purchaseList) {
                Purchase purchase = (Purchase) item;
                List<String> skuList = purchase.c();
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
    public static boolean isBillingOk (com.android.billingclient.api.d_2 result) {
        return (result.b() == 0);  // response code OK
    }

}
