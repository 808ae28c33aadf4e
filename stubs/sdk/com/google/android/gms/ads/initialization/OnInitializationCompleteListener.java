/* Stand-in for the Google Mobile Ads SDK (ad service; not run here): only the members the app calls. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
