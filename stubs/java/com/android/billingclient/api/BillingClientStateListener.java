// Stand-in for the Play Billing Library 2.x BillingClientStateListener: connection events.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
