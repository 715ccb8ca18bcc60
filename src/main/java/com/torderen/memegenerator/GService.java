/*
 * Posts occasional reminder notifications from a repeating alarm. scheduleAlarm sets the alarm
 * once, firing every three hours starting one hour after scheduling. Each firing starts this
 * service with the alarm extra, which runs showNotification and then stops the service. Each
 * message is posted at most once, in order, with AppState keys tracking the last id, the last time
 * and the notification currently shown.
 */
package com.torderen.memegenerator;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.app.v;

import com.torderen.memegenerator.b.AppState;
import com.torderen.tool.AnalyticsTools;

import java.util.Calendar;

public class GService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Stops itself after every start, so each alarm causes one check.
			if (intent != null && intent.getBooleanExtra("intentExtraIsAlarm", false))
                showNotification();
			this.stopSelf();
		} catch (Exception e) {
			AnalyticsTools.reportException(this, e, true);
		}
		return START_NOT_STICKY;
	}

	public void showNotification() {
        int currentHourInDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Posts only from 17:00 through 22:59, since hour 22 still passes the check.
        long beginRemind = 17;
        long endRemind = 22;
        if (currentHourInDay < beginRemind || currentHourInDay > endRemind)
            return;

        final AppState prefs = AppState.getInstance(this);
        int lastNotificationId = prefs.getInt("prefsLastNotificationId", 0);

        // Ids start at 1 because the stored last id defaults to 0, so entry 0 is never used. With
        // three entries, only ids 1 and 2 are ever posted.
        int notificationId = lastNotificationId + 1;
        if (notificationId >= NOTIFICATION_MESSAGES.length)
            // Do not repeat notifications.
            return;

        long lastTime = prefs.getLong("prefsLastNotificationTime", 0);
        // At least 45 hours between posts. A post at 18:00 blocks until 15:00 two days later, and
        // the hour window then pushes it to 17:00.
        if (System.currentTimeMillis() - lastTime < 45 * AlarmManager.INTERVAL_HOUR)
            return;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the previous reminder still tracked as shown, so this service keeps at most one
        // on screen.
        int lastNotificationCurrentlyShown = prefs.getInt("currentlyShownNotificationId", -1);
        if (lastNotificationCurrentlyShown != -1) {
            notificationManager.cancel(lastNotificationCurrentlyShown);
            prefs.setInt("currentlyShownNotificationId", -1);
        }

        // Progress is saved before posting, so an exception while posting still counts this id as
        // used.
        prefs.setInt("currentlyShownNotificationId", notificationId);
        prefs.setInt("prefsLastNotificationId", notificationId);
        prefs.setLong("prefsLastNotificationTime", System.currentTimeMillis());
        prefs.setBoolean("haveShownNotificationWithId:" + notificationId, true);

        Intent redirectIntent = new Intent(this, GActivity.class);
        redirectIntent.putExtra("intentExtraNotificationId", notificationId);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so the activity
        // receives the newest notification id.
        PendingIntent pending = PendingIntent.getActivity(this, 0, redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        v.c builder = new v.c(this)
                .a(true)
                .b(Color.WHITE)
                .a(R.drawable.notification_icon)
                .a(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon_big))
                .c(1)
                .a(NOTIFICATION_MESSAGES[notificationId].title)
                .b(NOTIFICATION_MESSAGES[notificationId].text)
                .a(pending);

        notificationManager.notify(notificationId, builder.a());
        // Analytics failures are swallowed here, so they never reach the exception report in
        // onStartCommand once the notification has been posted.
        try {
            AnalyticsTools.initialize(this);
            AnalyticsTools.sendGeneralEvent("Notification: showing for ID = " + notificationId + ".");
        } catch (Exception ignored) {}
    }

	public final static NotificationMessage[] NOTIFICATION_MESSAGES = {
            new NotificationMessage("", ""),
            new NotificationMessage("Meme time!", "Turn today's best moment into a meme."),
            new NotificationMessage("New texts to try", "Pick an image and give it a new caption."),
     };

    public static class NotificationMessage {
        public final String title;
        public final String text;

        public NotificationMessage(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching pending intent exists, so the alarm is set only
     * when none is pending. Calling this on every broadcast therefore does not restart the
     * schedule.
     */
    public static void scheduleAlarm(Context context) {
		Intent intent = new Intent(GService.class.getCanonicalName() + ".ACTION");
		intent.putExtra("intentExtraIsAlarm", true);
		boolean alarmUp = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;

		if (!alarmUp) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_HOUR,
					3 * AlarmManager.INTERVAL_HOUR, pendingIntent);
		}
	}
}
