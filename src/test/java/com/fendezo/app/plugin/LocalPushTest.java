/*
 * Exercises the LocalPush module end to end against Robolectric's alarm and notification shadows.
 * A command sent through the app schedules an alarm and stores an entry in the "LocalPush"
 * preferences under the push id. The alarm's saved intent is then handed to AlarmReceiver, which
 * must post the notification and drop the entry. The second test covers daily repeating pushes and
 * their rebuilding from the stored entries after a simulated reboot, when the receiver runs with
 * no activity and with its static caches cleared.
 */
package com.fendezo.app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.fendezo.app.AppTestCase;
import com.fendezo.app.receiver.AlarmReceiver;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalPushTest extends AppTestCase {

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Entries are keyed by the push id as a string, and each value the tests check starts with the
     * content followed by a comma.
     */
    private SharedPreferences store() {
        return app.getSharedPreferences("LocalPush", Context.MODE_PRIVATE);
    }

    /** The system hands a manifest receiver's broadcast to a new instance of it. */
    private void deliver(Intent intent) {
        new AlarmReceiver().onReceive(app, intent);
    }

    @Test
    public void notificationIsScheduledPostedAndCancelled() {
        startApp();
        long now = SystemClock.uptimeMillis(); // the device clock, as Robolectric keeps it
        Map<String, Object> push = new HashMap<>();
        push.put("id", 5);
        push.put("content", "比赛开始");
        push.put("time", 60);
        send(0, "LocalPush", "SendNotifi", push);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A "time" of 60 is expected 60 s ahead, so the trigger must land within 1000 ms of now +
        // 60 × 1000 = now + 60000.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 60000) < 1000);
        assertTrue(store().getString("5", "").startsWith("比赛开始,"));

        // The pending intent's saved intent is what the alarm would broadcast, so delivering it
        // does what the alarm going off would do.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.norvarix.push", fired.getAction());
        deliver(fired);
        // Firing consumes the entry: id 5 must be gone from the store, and the notification is
        // posted under that same id 5.
        assertFalse(store().contains("5"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(5);
        assertEquals("比赛开始", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Rescheduling the same push and then cancelling it by id must remove both the pending
        // alarm and the stored entry.
        send(0, "LocalPush", "SendNotifi", push);
        Map<String, Object> id = new HashMap<>();
        id.put("id", 5);
        send(0, "LocalPush", "CancelNotifi", id);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertFalse(store().contains("5"));

        // CancelAll is expected to clear every posted notification, including id 5 posted above.
        send(0, "LocalPush", "CancelAll", null);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void dailyLoopAndBootResend() throws Exception {
        startApp();
        Map<String, Object> entry = new HashMap<>();
        entry.put("time", "20:30:00");
        entry.put("kind", "3");
        entry.put("content", "每日赛");
        Map<String, Object> loop = new HashMap<>();
        loop.put("data", Arrays.asList(entry));
        // A loop entry gives a clock time, not a delay: "20:30:00" must yield a daily repeating
        // alarm at 20:30 local time, still ahead of now, with id 3203000 carried in the intent and
        // used as the store key.
        send(0, "LocalPush", "SendLoop", loop);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("MTTMatchPush", fired.getAction());
        assertEquals(3203000, fired.getIntExtra("id", 0));
        assertTrue(store().getString("3203000", "").startsWith("每日赛,"));

        Map<String, Object> id = new HashMap<>();
        id.put("id", 3203000);
        send(0, "LocalPush", "CancelNotifi", id);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        // Scheduling again gives the reboot step below an alarm to drop.
        send(0, "LocalPush", "SendLoop", loop);

        // A reboot drops the alarms and the boot broadcast comes to a new process with no activity.
        alarms().cancel(shadowOf(alarms()).peekNextScheduledAlarm().operation);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        // resetApp and the nulled static fields leave AlarmReceiver with no cached preferences or
        // NotificationManager, as in a new process, so the boot broadcast must rebuild the alarm
        // from the stored entry alone.
        resetApp();
        setStatic(AlarmReceiver.class.getName(), "sharedPreferences", null);
        setStatic(AlarmReceiver.class.getName(), "nm", null);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> again = shadowOf(alarms()).getScheduledAlarms();
        assertEquals(AlarmManager.INTERVAL_DAY, again.get(0).interval);
        assertEquals(3203000, shadowOf(again.get(0).operation).getSavedIntent().getIntExtra("id", 0));
        // Firing the rebuilt alarm must post the stored content under the same id.
        deliver(shadowOf(again.get(0).operation).getSavedIntent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("每日赛", shadowOf(nm).getNotification(3203000).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
