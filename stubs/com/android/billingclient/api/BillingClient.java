/*
 * Stand-in for the Play Billing Library 1.x client, which no registry here serves. It answers as a
 * store where nothing is paid: setup succeeds, nothing is owned, no history, no product listed, and
 * a launch answers BILLING_UNAVAILABLE. Only a test's own call to listProduct or setOwned changes
 * that; reset puts it back.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> listed = new LinkedHashMap<>();
    private static final Set<String> owned = new LinkedHashSet<>();

    /** For tests only: the store lists this product. */
    public static void listProduct(String sku, String title, String price) {
        listed.put(sku, new SkuDetails(sku, title, price));
    }

    /** For tests only: the user owns this product. */
    public static void setOwned(String sku) {
        owned.add(sku);
    }

    /** For tests only: back to the unpaid store. */
    public static void reset() {
        listed.clear();
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** No purchase ever completes here, so the purchases listener is never called. */
    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        /**
         * No listener check here; the library's build throws IllegalArgumentException when none
         * was set.
         */
        public BillingClient build() {
            return new BillingClient();
        }
    }

    /**
     * The listener is called at once on the caller's thread, while the library reports later,
     * after binding to the Play service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, ownedPurchases());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(BillingResponse.OK, ownedPurchases());
    }

    /**
     * Answers before returning, as queryPurchaseHistoryAsync does, while the library calls back
     * later; the type is ignored.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> result = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (listed.containsKey(sku)) {
                result.add(listed.get(sku));
            }
        }
        detailsListener.onSkuDetailsResponse(BillingResponse.OK, result);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return owned.contains(params.getSku()) ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.BILLING_UNAVAILABLE;
    }

    private static List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned) {
            purchases.add(new Purchase(sku));
        }
        return purchases;
    }
}
