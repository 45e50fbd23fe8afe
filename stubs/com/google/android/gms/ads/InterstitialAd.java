// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads, pre-20.0.0 API): an ad
// service with no ad to give; every load fails with ERROR_CODE_NO_FILL unless a test turns fill on.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static boolean testFill;

    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    /** For tests only: loads are served a (blank) ad while this is on. Off by default. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Reports the result to the listener on the main thread, as a served request would: no fill unless a test turned fill on. */
    public void loadAd(AdRequest request) {
        final boolean fill = testFill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (adListener != null) {
                    if (fill) {
                        adListener.onAdLoaded();
                    } else {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Only logs and calls onAdOpened. Unlike Google Mobile Ads, no full-screen ad is shown, and
     * onAdClosed is never called.
     */
    public void show() {
        if (!loaded) {
            Log.w("InterstitialAd", "No ad loaded for " + adUnitId);
            return;
        }
        loaded = false;
        Log.i("InterstitialAd", "show " + adUnitId);
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
