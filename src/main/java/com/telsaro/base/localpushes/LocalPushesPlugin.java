/*
 * Lets the page's script schedule and cancel one-shot local notifications through AlarmManager.
 * Each notification is keyed by its integer id. That id becomes the PendingIntent request code,
 * and the broadcast goes to the receiver class that the app config names, carrying id, title and
 * message as extras. Scheduling first cancels anything pending under the same id, so a repeat call
 * with one id replaces the earlier alarm. Both bridge methods return an empty string on success
 * and an error text on any failure instead of throwing into the script.
 */
package com.telsaro.base.localpushes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.Calendar;

public class LocalPushesPlugin extends AndroidWebViewPlugin {

    private static final String TAG = LocalPushesPlugin.class.getSimpleName();

    public LocalPushesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public String scheduleNotification(String title, String message, int delayMs, int id) {
        try {
            // Clears an earlier alarm with this id, so only the newest schedule for an id fires.
            cancel(id);

            Log.d(TAG, "scheduleNotification " + id + " interval " + delayMs + " title " + title + " message " + message);
            PendingIntent pendingIntent = getPendingIntent(title, message, id);

            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(System.currentTimeMillis());
            // The fire time is now plus delayMs, e.g. a delay of 5000 at 12:00:00.000 gives
            // 12:00:05.000.
            startTime.add(Calendar.MILLISECOND, delayMs);

            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            long firstMillis = startTime.getTimeInMillis();
            // RTC_WAKEUP counts in wall-clock milliseconds and can wake the device; set fires once
            // and doesn't repeat.
            am.set(AlarmManager.RTC_WAKEUP, firstMillis, pendingIntent);
            return "";
        } catch (Throwable e) {
            Log.e(TAG, "Error schedule notification", e);
            return "Error schedule notification " + e.getMessage();
        }
    }

    @JavascriptInterface
    public String cancelNotification(int id) {
        try {
            Log.d(TAG, "cancelNotification " + id);
            cancel(id);
            return "";
        } catch (Throwable e) {
            Log.e(TAG, "Error cancel notification", e);
            return "Error cancel notification " + e.getMessage();
        }
    }

    private void cancel(int id) {
        // Extras are not part of PendingIntent matching, so null title and message still find the
        // one made with the same id and receiver class.
        PendingIntent pendingIntent = getPendingIntent(null, null, id);
        pendingIntent.cancel();

        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private PendingIntent getPendingIntent(String title, String message, int id) {
        final Intent intent = new Intent(this.activity.getApplicationContext(), this.activity.getAppConfig().getLocalPushesReceiverClass());
        intent.putExtra("notification_id", id);
        intent.putExtra("title", title);
        intent.putExtra("message", message);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing match with these ones.
        return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
