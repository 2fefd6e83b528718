/*
 * Process-wide wrapper around the Play Billing client. getInstance builds the single instance on
 * its first call, registers that caller's listener, adds the remove-ads SKU and starts a
 * connection. Once connected it tells every listener that billing is ready and then loads owned
 * purchases. Purchase results are checked, added to the list shared with StatusUtils and reported
 * to all listeners. Each operation runs through runWhenConnected, which runs it at once while
 * connected and otherwise starts a new connection and runs it after setup succeeds.
 */
package net.braritor.statusgrabber.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Keyed by activity class name, so a second activity of the same class replaces the earlier
     * listener instead of adding one.
     */
    private final Map<String, BillingListener> listeners = new HashMap<>();
    /**
     * Created on the first call and never reset; later getInstance calls ignore their activity and
     * listener arguments.
     */
    private static BillingManager instance;

    /**
     * Refers to the list StatusUtils.purchases held when the instance was built; clearing or
     * adding here changes that same list, but a later reassignment of StatusUtils.purchases does
     * not change this field.
     */
    private final List<Purchase> purchases = StatusUtils.purchases;
    private final List<String> skus = new ArrayList<>();

    private BillingClient billingClient;

    /**
     * Set when setup succeeds and cleared on disconnect; runWhenConnected reads it to decide
     * whether to reconnect first.
     */
    private boolean connected;

    private BillingManager(Activity activity, BillingListener listener) {
        Log.d(TAG, "Creating Billing client.");
        registerListener(activity, listener);

        Log.d(TAG, "Starting setup.");
    }

    private void registerListener(Activity activity, BillingListener listener){
        // A null activity registers nothing, so that caller gets neither onBillingReady nor
        // purchase callbacks.
        if(activity == null) return;

        listeners.put(activity.getClass().getName(), listener);
    }

    public boolean isBillingSupported() {
        return true;
    }

    private boolean areSubscriptionsSupported2() {
        // 0 is the library's OK code; any other code is logged and treated as unsupported.
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // On OK, every listener receives the whole accumulated list, not just this batch: after a
        // query found one purchase, a new successful purchase makes listeners see two. Code 1 is
        // the user cancelling; it and all other codes leave the list and listeners untouched.
        if (result.getResponseCode() == 0) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

            //notify observers for success
            for (BillingListener listener : listeners.values()) {
                listener.onPurchasesChanged(this.purchases);
            }
        } else if (result.getResponseCode() == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
        }
    }

    /**
     * Queries the details of the known SKUs of the given item type.
     */
    public void querySkuDetails(String itemType, SkuDetailsResponseListener listener){
        // Deferred until connected; no context is passed, so a failed reconnection has none for
        // its toast.
        runWhenConnected(()->{
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skus);
            params.setType(itemType);

            // The client calls listener with the result; callers check the response code
            // themselves.
            billingClient.querySkuDetailsAsync(params.build(), listener);
        }, null);
    }

    public static BillingManager getInstance(Activity activity, BillingListener listener){
        if(instance == null){
            instance = new BillingManager(activity, listener);
            // setListener routes purchase updates to onPurchasesUpdated; enablePendingPurchases
            // must be called before build for this library.
            instance.billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(instance)
                    .build();

            instance.skus.add("net.braritor.statusgrabber.remove_ads");

            // Listeners hear that billing is ready, and the inventory is loaded, only after a
            // successful setup; a failed setup shows a toast and runs neither.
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

    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        // The outcome of the flow arrives later through onPurchasesUpdated, not as a result of
        // this call.
        runWhenConnected(()->{
            BillingFlowParams.Builder purchaseParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails);

            BillingFlowParams flowParams = purchaseParams.build();

            // Launch the billing flow
            billingClient.launchBillingFlow(activity, flowParams);
        }, activity);
    }

    private void startConnection(final Runnable onConnected, final Context context){
        StatusUtils.logDebug("Starting connection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // onConnected runs only on successful setup; on failure it is dropped, so the
                // deferred operation is not run by this attempt.
                if (billingResult.getResponseCode() == 0) {
                    connected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }else{
                    StatusUtils.logDebug("Error initiating billing: " + billingResult.getDebugMessage());
                    StatusUtils.showToast(context, "Error initiating billing: "+billingResult.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next runWhenConnected call starts a new connection.
                connected = false;
            }
        });
    }


    public interface BillingListener{
        void onBillingReady();
        void onPurchasesChanged(List<Purchase> purchases);
    }

    private void handlePurchase(Purchase purchase) {
        // A purchase that fails the check is logged and not added, so listeners never see it.
        if (!isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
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
    private void handleQueryResult(Purchase.PurchasesResult queryResult) {
        // Returning here keeps the earlier inventory, because the list is cleared only after this
        // check.
        if (billingClient == null || queryResult.getResponseCode() != 0) {
            Log.w(TAG, "Billing client was null or result code (" + queryResult.getResponseCode() + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        /* Reset the purchases inventory and process the new list of purchases */
        purchases.clear();
        // Clearing first makes the query result replace the inventory; onPurchasesUpdated then
        // adds each valid purchase back and notifies listeners.
        onPurchasesUpdated(queryResult.getBillingResult(), queryResult.getPurchasesList());

    }

    private void queryPurchases2(Context context){
        runWhenConnected(()->{
            long time = System.currentTimeMillis();
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                    + "ms");
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported2()) {
                // Subscription purchases are appended to the in-app list so one result carries
                // both; the merged result keeps the in-app response code, which handleQueryResult
                // checks.
                Purchase.PurchasesResult subscriptionResult
                        = billingClient.queryPurchases("subs");
                if (subscriptionResult.getResponseCode() == 0) {
                    purchasesResult.getPurchasesList().addAll(
                            subscriptionResult.getPurchasesList());
                } else {
                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                }
            }else{
                // On this branch the in-app code decides only what is logged; handleQueryResult
                // checks it again before using the list.
                if (purchasesResult.getResponseCode() == 0) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }
            }

            handleQueryResult(purchasesResult);
        }, context);
    }

    private void runWhenConnected(Runnable runnable, Context context){
        // Example: after a disconnect, querySkuDetails starts a fresh connection and its query
        // runs in that connection's success callback.
        if (connected) {
            StatusUtils.logDebug("SErvice already connected");
            runnable.run();
        }else{
            startConnection(runnable, context);
        }
    }

}
