// Stand-in for the Play Billing Library 2.x SkuDetailsResponseListener: the answer to querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
