/*
 * Checks the reminder alarm that the launch arms, GReceiver's handling of a package replace, and
 * GService's choice whether to post a notification. It reads the AlarmManager and
 * NotificationManager shadows of the launched activity. alarmStartShows fakes the local hour by
 * changing the JVM default time zone and the time of the last reminder in AppState. It then starts
 * the service with the alarm's own saved intent. The starting zone is kept in a field and restored
 * after each test, because localHour changes it for the whole JVM.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.analytics.Tracker;
import com.torderen.memegenerator.b.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The reminders: the alarm that the launch arms, the receiver, and the service it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemindersTest {
    /**
     * One hour in milliseconds, 3,600,000; alarm times and intervals are compared in milliseconds.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private AppDriver app;
    /**
     * Read when the test object is built, before any test has changed the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void launch() {
        app = AppDriver.launchToMainMenu();
    }

    @After
    public void close() {
        TimeZone.setDefault(zone);
        app.close();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void launchArmsTheRepeatingAlarmOnceAndTheReceiverKeepsIt() {
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms();
        assertEquals(1, armed.size());
        // The alarm repeats every three hours and first fires about one hour after launch. The
        // 60000 ms delta allows for the time the launch itself took.
        assertEquals(3 * HOUR, armed.get(0).interval);
        assertEquals(System.currentTimeMillis() + HOUR, armed.get(0).triggerAtTime, 60000);
        Intent alarm = shadowOf(armed.get(0).operation).getSavedIntent();
        assertEquals("com.torderen.memegenerator.GService.ACTION", alarm.getAction());

        // A pause and resume must not arm a second alarm.
        app.controller.pause().resume();
        app.run(100);
        assertEquals(1, alarms().size());

        // A package replace broadcast stores GameVersion 1 and still leaves exactly one alarm, so
        // re-arming replaces rather than adds.
        new GReceiver().onReceive(app.activity, new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
        assertEquals(1, AppState.getInstance().getInt("GameVersion", 0));
        assertEquals(1, alarms().size());
    }

    /** Makes the local hour of day the given one, by the time zone. */
    private static void localHour(int hour) {
        // The wanted hour minus the current UTC hour is wrapped to -11..12 and used as a
        // whole-hour GMT zone. For example, wanting 17 at UTC 20: -3 % 24 = -3, then +24 = 21,
        // then 21 % 24 = 21; since 21 > 12 it becomes -3, and GMT-3 is at 17.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = ((hour - utcHour) % 24 + 24) % 24;
        if (offset > 12) {
            offset -= 24;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    /** Starts the service as the alarm does, and says whether it posted a reminder. */
    private boolean alarmStartShows(int hour, long hoursSinceLast) {
        localHour(hour);
        AppState prefs = AppState.getInstance();
        // With the last id reset to 0, a posted reminder is expected to store id 1. The last
        // reminder time is set hoursSinceLast hours in the past.
        prefs.put("prefsLastNotificationId", 0);
        prefs.put("prefsLastNotificationTime", System.currentTimeMillis() - hoursSinceLast * HOUR);
        // Clears earlier notifications so the count below reflects this start only.
        notifications().cancelAll();
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
        // Starting with the alarm's saved intent gives the service the alarm's action, as a real
        // firing would.
        ServiceController<GService> service = Robolectric.buildService(GService.class, alarm).create().startCommand(0, 1);
        // The service stops itself after every start, whether or not it posted.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        return shadowOf(notifications()).size() == 1;
    }

    @Test
    public void serviceRemindsOnlyInTheEveningAndAfter45Hours() {
        // Hours 17 and 22 show while 16 and 23 do not, bounding the window at 17 to 22 local. At
        // hour 20, 46 hours since the last reminder shows but 44 does not.
        assertEquals(true, alarmStartShows(17, 46));
        assertEquals(1, AppState.getInstance().getInt("prefsLastNotificationId", 0));
        // The tap intent must resolve to GActivity, and opening it with that intent logs
        // notification id 1 under the Tracker tag.
        Intent tap = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ResolveInfo opens = app.activity.getPackageManager().resolveActivity(tap, 0);
        assertEquals(GActivity.class.getName(), opens == null ? null : opens.activityInfo.name);
        ActivityController<GActivity> opened = Robolectric.buildActivity(GActivity.class, tap).setup();
        assertTrue(ShadowLog.getLogsForTag(Tracker.LOG_TAG).stream()
                .anyMatch(log -> log.msg.contains("Notification: App opened from notif ID = 1.")));
        opened.pause().stop().destroy();
        assertEquals(true, alarmStartShows(22, 46));
        assertEquals(false, alarmStartShows(16, 46));
        assertEquals(false, alarmStartShows(23, 46));
        assertEquals(false, alarmStartShows(20, 44));
    }

    @Test
    public void serviceStartedWithoutTheAlarmOnlyStops() {
        localHour(18);
        AppState.getInstance().put("prefsLastNotificationId", 0);
        // Built without an intent, the service posts nothing and stops itself, even though the
        // hour (18) and the last id are as for a reminder.
        ServiceController<GService> service = Robolectric.buildService(GService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications()).size());
    }
}
