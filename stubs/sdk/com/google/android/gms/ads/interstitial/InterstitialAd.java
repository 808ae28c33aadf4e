/* Stand-in for the Google Mobile Ads SDK (ad service; not run here): only the members the app calls. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * A load answers on the main thread: loaded for an ad unit id, failed for an empty one.
 * show() only logs (tag "InterstitialAd"); nothing covers the screen.
 */
public abstract class InterstitialAd {
    public abstract void show(Activity activity);

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Missing ad unit id"));
            } else {
                callback.onAdLoaded(new InterstitialAd() {
                    @Override
                    public void show(Activity activity) {
                        Log.i("InterstitialAd", "shown " + adUnitId + " over " + activity.getLocalClassName());
                    }
                });
            }
        });
    }
}
