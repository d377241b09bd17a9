// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): plain, so that the app's code runs.
// What interstitial and rewarded ads share: a show opens the ad, pays for the impression and is dismissed.
package com.google.android.gms.ads;

import android.app.Activity;

import com.google.ads.mediation.admob.AdMobAdapter;

public abstract class FullScreenAd {

    /** What the stand-in network pays for one impression. */
    private static final AdValue IMPRESSION_VALUE = new AdValue("USD", 25000);

    private final ResponseInfo responseInfo = new ResponseInfo(AdMobAdapter.class.getName());
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    protected void show(Activity activity, Runnable onShown) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        onShown.run();
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(IMPRESSION_VALUE);
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
