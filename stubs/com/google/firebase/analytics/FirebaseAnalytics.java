// Stand-in for Firebase Analytics, which no registry here serves: it writes what it is given to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static final class Param {
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
        public static final String METHOD = "method";
        public static final String CURRENCY = "currency";
    }

    /**
     * The context is ignored here, unlike Firebase, which uses it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent " + name);
        // Sorting the keys keeps each log line stable; a null bundle throws here, unlike Firebase,
        // which accepts null params.
        for (String key : new java.util.TreeSet<>(params.keySet())) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, text.toString());
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "setCurrentScreen " + screenName + " " + screenClassOverride);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }
}
