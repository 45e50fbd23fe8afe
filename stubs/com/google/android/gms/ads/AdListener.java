// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, pre-20.0.0 API).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
