// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, pre-20.0.0 API); no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        Log.d("MobileAds", "initialize " + applicationId + " (stand-in, no ads)");
    }
}
