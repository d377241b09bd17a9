// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): plain, so that the app's code runs.
// Loads fill unless the ad unit id is not one or a test's own call has set no fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {

    private static boolean fill = true;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus(
                Collections.singletonMap(AdMobAdapter.class.getName(), new AdapterStatus("Ready", 0))));
    }

    /** Every ad served here is a test ad rated G already. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    /** Test hook: whether the network has an ad to fill the next loads. */
    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    /** The error a load of this ad unit gets, or null when it fills. */
    public static LoadAdError loadError(String adUnitId) {
        if (adUnitId == null || !adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: " + adUnitId);
        }
        return fill ? null : new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
    }
}
