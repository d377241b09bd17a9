// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): plain, so that the app's code runs.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
