// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): plain, so that the app's code runs.
package com.google.android.gms.ads;

public class ResponseInfo {

    private final String mediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
