// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): plain, so that the app's code runs.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd extends FullScreenAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        LoadAdError error = MobileAds.loadError(adUnitId);
        if (error != null) {
            callback.onAdFailedToLoad(error);
        } else {
            callback.onAdLoaded(new InterstitialAd());
        }
    }

    public void show(Activity activity) {
        show(activity, () -> { });
    }
}
