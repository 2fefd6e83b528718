// Stand-in for the Play Billing Library 2.x BillingClient: connects, sells nothing (a purchase flow
// answers USER_CANCELED) and finds no purchases unless a test adds one with addTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {}
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();

    /** Test hook: queryPurchases("inapp") finds this purchase until clearTestPurchases. */
    public static void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** Test hook: forgets every purchase added with addTestPurchase. */
    public static void clearTestPurchases() {
        testPurchases.clear();
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener) {};
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Answers on the main thread's next turn, as the service connection would. */
    public void startConnection(BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public BillingResult isFeatureSupported(String feature) {
        return ok();
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        if ("inapp".equals(skuType)) found.addAll(testPurchases);
        return new Purchase.PurchasesResult(ok(), found);
    }

    /** Answers with one SkuDetails per requested SKU id, described by that id. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku)
                        .put("type", params.type).put("description", sku).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(ok(), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        if (listener != null) listener.onPurchasesUpdated(result, null);
        return result;
    }
}
