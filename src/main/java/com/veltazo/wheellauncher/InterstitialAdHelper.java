/*
 * Loads and shows a full-screen interstitial ad through the mobile ads library, and asks for one
 * at most every ten minutes, and only in the main package. requestAdIfDue starts a load when one
 * is due. onAdLoaded then calls showAdIfReady, which shows the ad only if setShowWhenLoaded(true)
 * was called, and stores the time taken by the last requestAdIfDue. Opening an ad broadcasts a
 * settings resume, so the wheel service hides its wheel and trigger while the ad is up. release
 * detaches the listener and drops the ad.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAdHelper {

    /**
     * Read only in showAdIfReady; while it is false, a loaded ad waits.
     */
    private boolean showWhenLoaded;
    private InterstitialAd interstitialAd;
    /**
     * Time of the last requestAdIfDue call from the main package; showAdIfReady stores it as the
     * last ad time.
     */
    private long lastAdTime;

    public InterstitialAdHelper(Context context) {

        Context appContext = context.getApplicationContext();
        // The application context is used for initialisation, for the ad itself and in the loaded
        // callback.
        MobileAds.initialize(appContext, "YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }
        });

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String errorMessage = String.format("onAdFailedToLoad (%s)",
                        getErrorMessage(errorCode));

            }

            @Override
            public void onAdLoaded() {
                // Nothing is shown unless setShowWhenLoaded(true) was called before the load
                // finished.
                showAdIfReady(appContext);
            }

            @Override
            public void onAdOpened() {

                // Opening the ad broadcasts "settings.action.RESUMED" with the package name of the
                // context given to the constructor.
                Intent pluginIntent = new Intent();
                pluginIntent.setAction("settings.action.RESUMED");
                pluginIntent.putExtra("package", context.getPackageName());
                appContext.sendBroadcast(pluginIntent);
            }
        });
    }

    /**
     * After release, requestAdIfDue and showAdIfReady do nothing, because both check
     * interstitialAd for null.
     */
    public void release() {
        // The null check lets release be called more than once.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
    }

    public void requestAdIfDue(Context context) {
        // Ads are only requested in the main app package, at most once every ten minutes.
        if (context.getPackageName().equals("com.veltazo.wheellauncher")) {
            if (interstitialAd != null) {
                // lastAdTime is taken on every call from the main package, even when no request
                // follows. It is only saved in showAdIfReady, so the stored time is that of the
                // last call made before an ad was shown.
                lastAdTime = System.currentTimeMillis();
                SharedPreferences prefs =
                        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                // A missing key reads as 0, so the first check always passes: the difference is
                // then the whole current time.
                long lastAdTimeFromFile = prefs.getLong("lastAddTime",0);
                long timeDifference = lastAdTime - lastAdTimeFromFile;
                // For example, a stored 1,000,000 ms and a current 1,600,001 ms give 600,001 ms,
                // which exceeds 600,000 ms, so an ad is requested.
                if (timeDifference > DateUtils.MINUTE_IN_MILLIS * 10) {
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                    interstitialAd.loadAd(adRequest);
                }
            }
        }
    }

    public void setShowWhenLoaded(boolean show) {
        showWhenLoaded = show;
    }

    public void showAdIfReady(Context context) {
        // Nothing happens unless the caller asked for the ad to be shown and release has not run.
        if (showWhenLoaded && interstitialAd != null) {
            if (interstitialAd.isLoaded()) {

                SharedPreferences prefs =
                        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The key "lastAddTime" must match the one read in requestAdIfDue, or the
                // ten-minute window never applies.
                editor.putLong("lastAddTime", lastAdTime);
                editor.apply();
                interstitialAd.show();
            } else {
                // An ad that is not loaded yet is only logged; onAdLoaded calls this method again
                // when the load finishes.
                Log.d("Interstitial",
                        "Interstitial ad was not ready to be shown.");
            }
        }
    }

    private String getErrorMessage(int errorCode) {
        // Turns the library's request error constants into short readable text.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network Error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill";
            // Codes not listed here map to an empty message.
            default:
                return "";
        }
    }
}
