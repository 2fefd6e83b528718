package net.braritor.statusgrabber.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements j {
    private static final String TAG = "BillingManager";
    private final Map<String, BillingListener> listeners = new HashMap<>();
    private static BillingManager instance;

    private final List<h> purchases = StatusUtils.purchases;
    private final List<String> skus = new ArrayList<>();

    private b_2 billingClient;

    private boolean connected;

    private BillingManager(Activity activity, BillingListener listener) {
        Log.d(TAG, "Creating Billing client.");
        registerListener(activity, listener);

        Log.d(TAG, "Starting setup.");
    }

    private void registerListener(Activity activity, BillingListener listener){
        if(activity == null) return;

        listeners.put(activity.getClass().getName(), listener);
    }

    public boolean isBillingSupported() {
        return true;
    }

    private boolean areSubscriptionsSupported2() {
        int responseCode = billingClient.a("subscriptions").b();
        if (responseCode != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void a(f_2 result, List<h> purchases) {
        if (result.b() == 0) {
            for (h purchase : purchases) {
                handlePurchase(purchase);
            }

            //notify observers for success
            for (BillingListener listener : listeners.values()) {
                listener.onPurchasesChanged(this.purchases);
            }
        } else if (result.b() == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.b());
        }
    }

    /**
     * Queries the details of the known SKUs of the given item type.
     */
    public void querySkuDetails(String itemType, m listener){
        runWhenConnected(()->{
            l.b_2 params = l.c();
            params.a(skus);
            params.a(itemType);

            billingClient.a(params.a(), listener);
        }, null);
    }

    public static BillingManager getInstance(Activity activity, BillingListener listener){
        if(instance == null){
            instance = new BillingManager(activity, listener);
            instance.billingClient = com.android.billingclient.api.b_2.a(activity)
                    .b()
                    .a(instance)
                    .a();

            instance.skus.add("net.braritor.statusgrabber.remove_ads");

            instance.startConnection(()->{
                for(BillingListener listener1: instance.listeners.values()){
                    listener1.onBillingReady();
                }

                Log.d(TAG, "Setup successful. Querying inventory.");
                instance.queryPurchases2(activity);
            }, activity);
        }
        return instance;
    }

    public void launchPurchaseFlow(Activity activity, k skuDetails) {
        runWhenConnected(()->{
            e_2.b_2 purchaseParams =
                    e_2.k()
                            .a(skuDetails);

            e_2 flowParams = purchaseParams.a();

            // Launch the billing flow
            billingClient.a(activity, flowParams);
        }, activity);
    }

    private void startConnection(final Runnable onConnected, final Context context){
        StatusUtils.logDebug("Starting connection");
        billingClient.a(new d_2() {
            @Override
            public void a(f_2 billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.b());
                if (billingResult.b() == 0) {
                    connected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }else{
                    StatusUtils.logDebug("Error initiating billing: " + billingResult.a());
                    StatusUtils.showToast(context, "Error initiating billing: "+billingResult.a());
                }
            }
            @Override
            public void a() {
                connected = false;
            }
        });
    }


    public interface BillingListener{
        void onBillingReady();
        void onPurchasesChanged(List<h> purchases);
    }

    private void handlePurchase(h purchase) {
        if (!isSignatureValid(purchase.b(), purchase.d())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        Log.d(TAG, "Got a verified purchase: " + purchase);

        purchases.add(purchase);
    }

    private boolean isSignatureValid(String signedData, String signature) {
        return true;
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listeners.
     *
     * @param queryResult Result of the query.
     */
    private void handleQueryResult(h.a_2 queryResult) {
        if (billingClient == null || queryResult.c() != 0) {
            Log.w(TAG, "Billing client was null or result code (" + queryResult.c() + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        /* Reset the purchases inventory and process the new list of purchases */
        purchases.clear();
        a(queryResult.a(), queryResult.b());

    }

    private void queryPurchases2(Context context){
        runWhenConnected(()->{
            long time = System.currentTimeMillis();
            h.a_2 purchasesResult = billingClient.b("inapp");
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                    + "ms");
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported2()) {
                h.a_2 subscriptionResult
                        = billingClient.b("subs");
                if (subscriptionResult.c() == 0) {
                    purchasesResult.b().addAll(
                            subscriptionResult.b());
                } else {
                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                }
            }else{
                if (purchasesResult.c() == 0) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.c());
                }
            }

            handleQueryResult(purchasesResult);
        }, context);
    }

    private void runWhenConnected(Runnable runnable, Context context){
        if (connected) {
            StatusUtils.logDebug("SErvice already connected");
            runnable.run();
        }else{
            startConnection(runnable, context);
        }
    }

}
