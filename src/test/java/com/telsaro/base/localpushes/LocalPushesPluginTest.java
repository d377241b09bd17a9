/*
 * Checks that scheduling a local notification from the page sets one alarm aimed at the app's
 * local-push receiver. Firing that alarm must show a notification with the given title, text and
 * id, whose content intent opens the app activity. An id names one alarm, so scheduling the same
 * id again replaces it and cancelling the id removes it.
 */
package com.telsaro.base.localpushes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.telsaro.base.AppTestCase;
import com.telsaro.mergecraft.MergeCraftAppActivity;
import com.telsaro.mergecraft.MergeCraftLocalPushesReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalPushesPluginTest extends AppTestCase {

    @Test
    public void scheduledNotificationShowsAndOpensTheApp() throws Exception {
        LocalPushesPlugin pushes = plugin(LocalPushesPlugin.class);
        // The arguments are title, message, delay in milliseconds and id. An empty string means
        // success, and 60000 puts the alarm one minute ahead.
        assertEquals("", pushes.scheduleNotification("Crates are ready", "Come back and merge", 60000, 7));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        PendingIntent operation = alarms.getNextScheduledAlarm().operation;
        assertEquals(MergeCraftLocalPushesReceiver.class.getName(), shadowOf(operation).getSavedIntent().getComponent().getClassName());

        // Sending the pending intent delivers the broadcast; idle() lets the receiver run and post
        // the notification.
        operation.send();
        idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 7, the same id passed when scheduling.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Crates are ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and merge", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MergeCraftAppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reschedulingAnIdLeavesOneAlarmAndCancelRemovesIt() {
        LocalPushesPlugin pushes = plugin(LocalPushesPlugin.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        pushes.scheduleNotification("a", "first", 60000, 3);
        // Reusing id 3 replaces the earlier alarm instead of adding a second one, and the stored
        // extras are those of the later call.
        pushes.scheduleNotification("a", "second", 120000, 3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("second", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("message"));

        // cancelNotification also returns an empty string on success, and it removes the alarm for
        // that id.
        assertEquals("", pushes.cancelNotification(3));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
