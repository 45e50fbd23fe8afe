/*
 * Builds an interstitial ad helper that shows an ad as soon as one loads, but only on API levels
 * above 23; older devices just log. setAdsEnabled and destroyAds act on that helper, so both do
 * nothing until initAds has run.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.content.SharedPreferences;

public class AdManager {

    private InterstitialAdHelper adHelper;

    public void initAds(Context context)
    {
        adHelper = new InterstitialAdHelper(context);
        adHelper.setShowWhenLoaded(true);

        // The test is strictly greater than 23, so API 23 itself takes the logging branch.
        if (android.os.Build.VERSION.SDK_INT > 23) {
            // On the first interstitial no ad is requested. Only the current time is stored under
            // "lastAddTime".
            if(!SettingsStore.getInstance(context).isFirstTimeInterstitial())
            {
                adHelper.requestAdIfDue(context);
            }
            else
            {
                SharedPreferences sharedPreferences = context.getSharedPreferences
                        ("Preferences", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The timestamp goes to the "Preferences" file, which may be separate from the
                // app's default shared preferences.
                editor.putLong("lastAddTime", System.currentTimeMillis());
                editor.apply();
            }
        } else {
            app.debug.log.DebugLog.log("FlavoursConnector","NOT SHOWING ADS");
        }
    }

    public void setAdsEnabled(boolean adsEnabled)
    {
        // The null check covers calls made before initAds has created the helper.
        if(adHelper != null) adHelper.setShowWhenLoaded(adsEnabled);
    }

    public void attachService(final AppService appService)
    {

    }

    public void destroyAds()
    {
        if(adHelper != null) adHelper.release();
    }

}
