/*
 * Turns a fired local-push broadcast into a system notification. The id, title and message extras
 * set at scheduling time are read back. A notification is built with icons and a color looked up
 * by resource name in the host app's package. Tapping it opens the activity class from the config
 * that subclasses supply through getAppConfig. On Android O and later a channel is registered
 * first, since notifications there need one. Any exception is logged and dropped, so a failed
 * notification never escapes onReceive.
 */
package com.telsaro.base.localpushes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telsaro.base.IAppConfig;

public abstract class LocalPushesReceiver extends BroadcastReceiver {

    private static final String TAG = LocalPushesReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            onReceiveInt(context, intent);
        } catch (Exception e) {
            Log.e(TAG, "onReceive error", e);
        }
    }

    private void onReceiveInt(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // Must run before notify on O and later; registering an id that already exists doesn't
        // create a second channel.
        createNotificationChannel(context);

        // A missing id falls back to 0. The notification id is also the key that notify replaces
        // by, so a later push with the same id overwrites the one already shown.
        int notificationId = intent.getIntExtra("notification_id", 0);

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        Log.d(TAG, "onReceive " + title + " - " + message);

        Intent actionIntent = new Intent(context, getAppConfig().getAppActivityClass());
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK makes
        // the tap start the activity in a fresh task.
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is shared by every notification, so they all reuse one PendingIntent that
        // opens the same activity.
        PendingIntent resultIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), getResourceId(context, "push_large_icon"));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId());
        builder.setContentTitle(title);
        builder.setContentText(message);

        // From Lollipop on, the small icon is white_icon tinted with push_color; older versions
        // use push_email.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(getResourceId(context, "white_icon"));
            builder.setColor(context.getResources().getColor(getColorId(context, "push_color")));
        } else {
            builder.setSmallIcon(getResourceId(context, "push_email"));
        }
        builder.setLargeIcon(bigIcon);
        builder.setTicker(message);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(resultIntent);
        Notification notification = builder.build();

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, notification);
    }

    private int getResourceId(Context context, String name) {
        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getChannelId(), "telsaro", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private String getChannelId() {
        return "telsaro_channel";
    }

    protected abstract IAppConfig getAppConfig();
}
