/* Stand-in for the Play Billing Library 1.x purchase history listener (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases);
}
