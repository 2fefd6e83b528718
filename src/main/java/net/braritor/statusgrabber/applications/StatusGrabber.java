/*
 * Application subclass that loads the supported-app list when the process starts and also serves
 * as a billing listener. When billing becomes ready it asks for in-app product details and keeps
 * the one whose SKU matches the remove-ads product. When purchases change it stores the list in
 * StatusUtils, broadcasts ADS_REMOVED_STATUS_CHANGED and pushes the new ad state into the
 * navigation adapter. billingManager and navigationAdapter are never set in this class, yet both
 * callbacks dereference them, so they must be assigned before billing calls back.
 */
package net.braritor.statusgrabber.applications;

import android.app.Application;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.adapters.NavigationAdapter;

import java.util.List;

import net.braritor.statusgrabber.utils.BillingManager;
import net.braritor.statusgrabber.utils.StatusUtils;

public class StatusGrabber extends Application implements BillingManager.BillingListener {
    public BillingManager billingManager;
    /**
     * Stays null until a details query returns the remove-ads SKU, so a caller must check it
     * before starting a purchase with it.
     */
    public SkuDetails removeAdsSku = null;
    public NavigationAdapter navigationAdapter;
    @Override
    public void onCreate() {
        super.onCreate();
        StatusUtils.loadSupportedApps(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onPurchasesChanged(List<Purchase> purchases) {
        StatusUtils.purchases = purchases;
        StatusUtils.logDebug("Purchases updated: " + purchases.size());
        boolean removed = StatusUtils.hasRemovedAds();
        Intent intent = new Intent();
        // The broadcast carries no extras; receivers learn only that the state may have changed
        // and must read it again themselves.
        intent.setAction("ADS_REMOVED_STATUS_CHANGED");
        sendBroadcast(intent);
        navigationAdapter.setAdsRemoved(removed);
    }

    @Override
    public void onBillingReady() {
        StatusUtils.logDebug("Billing client setup finished");
        //check for supported skus

        StatusUtils.logDebug("Getting skus: " + billingManager.isBillingSupported());

        billingManager.querySkuDetails("inapp", (billingResult, list) -> {
            // 0 is the billing library's OK code; any other result, or a null list, leaves
            // removeAdsSku as it was.
            if (billingResult.getResponseCode() == 0){
                if(list != null) {

                    for(SkuDetails res : list){
                        StatusUtils.logDebug("SKU: " + res.getSku() + ". Description: " + res.getDescription());

                        if("net.braritor.statusgrabber.remove_ads".equals(res.getSku())){
                            removeAdsSku = res;
                            StatusUtils.logDebug("SKU details set");
                        }
                    }
                }
            }
        });

    }
}
