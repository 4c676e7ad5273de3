/* Stand-in for the Play Billing Library 1.x purchase record (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return "order." + sku;
    }

    public String getPurchaseToken() {
        return "token." + sku;
    }

    /**
     * Only three fields, while the store's JSON also holds the package name, purchase time and
     * purchase state.
     */
    public String getOriginalJson() {
        return "{\"productId\":\"" + sku + "\",\"orderId\":\"" + getOrderId() + "\",\"purchaseToken\":\"" + getPurchaseToken() + "\"}";
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
