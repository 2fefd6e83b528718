/*
 * Prepares an ad request in the background. On a worker thread it initialises the Mobile Ads SDK
 * once per process, guarded by a static flag, and builds the request through StatusUtils. Back on
 * the UI thread it hands the request to the listener given to create().
 */
package net.braritor.statusgrabber.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

class AdLoadTask extends AsyncTask<Context, Void, Void> {
    private static boolean mobileAdsInitialized = false;

    private AdRequest ad = null;
    private AdLoadListener listener;
    static AdLoadTask create(AdLoadListener listener){
        AdLoadTask task = new AdLoadTask();
        task.listener = listener;
        return task;
    }

    @Override
    protected Void doInBackground(Context... contexts) {
        // With a listener but no usable context, ad stays null and onPostExecute still calls the
        // listener with null; with no listener, nothing is delivered.
        if(contexts.length < 1) return null;

        Context ctx = contexts[0];
        if(ctx == null || listener == null) return null;
        if(!mobileAdsInitialized) {
            MobileAds.initialize(ctx, "ca-app-pub-0000000000000000~0000000000");
            mobileAdsInitialized = true;
        }
        ad = StatusUtils.buildAdRequest();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(listener == null) return;
        listener.onAdLoaded(ad);
    }

    public interface AdLoadListener{
        void onAdLoaded(AdRequest ad);
    }
}
