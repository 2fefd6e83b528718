// Stand-in for the Play Billing Library 2.x PurchasesUpdatedListener: purchase-flow results.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
