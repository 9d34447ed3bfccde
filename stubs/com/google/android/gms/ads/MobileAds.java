// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {}

    /**
     * The configuration is dropped here; the SDK applies it to later ad requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {}

    /** Reports the start as complete on the main thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The listener gets a null status here, where the SDK passes an InitializationStatus.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
    }

    public static void setAppMuted(boolean muted) {}

    public static void setAppVolume(float volume) {}
}
