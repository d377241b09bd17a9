// Stand-in for the Adjust SDK, which no registry here serves: it writes what it is given to the log.
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event.token + " revenue=" + event.revenue + " " + event.currency
                + " orderId=" + event.orderId);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i(TAG, "trackAdRevenue " + adRevenue.source + " revenue=" + adRevenue.revenue + " " + adRevenue.currency);
    }
}
