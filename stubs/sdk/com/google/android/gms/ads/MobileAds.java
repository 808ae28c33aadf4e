/* Stand-in for the Google Mobile Ads SDK (ad service; not run here): only the members the app calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;

public class MobileAds {
    private MobileAds() {}

    /** Answers on the main thread with one ready adapter, this stand-in. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdapterStatus ready = new AdapterStatus("Ready (stand-in)", 0);
        InitializationStatus status = new InitializationStatus(Collections.singletonMap(MobileAds.class.getName(), ready));
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
