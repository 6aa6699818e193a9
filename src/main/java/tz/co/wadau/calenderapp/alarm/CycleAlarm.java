/*
 * Schedules the period reminder and answers it. setAlarm registers a repeating RTC_WAKEUP alarm
 * whose PendingIntent targets this receiver, and each delivery runs onReceive, which posts a
 * notification. The cycle length comes from the "prefs_cycle_days" preference, defaulting to 28.
 * It sets both the first trigger and the repeat interval.
 */
package tz.co.wadau.calenderapp.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.util.Calendar;

import tz.co.wadau.calenderapp.R;
import tz.co.wadau.calenderapp.utils.DateUtils;

/**
 * Repeating alarm at each expected period start, and the notification it posts
 */
public class CycleAlarm extends BroadcastReceiver {
    private static final String CHANNEL_ID = "cycle";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = context.getString(R.string.period_expected);

        // This runs on every delivery; creating a channel that already exists under the same id
        // does nothing, so only the first call sets it up.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Sets a repeating alarm at the next expected period start, one cycle after lastPeriodDate
     * **/
    public void setAlarm(Context context, String lastPeriodDate) {
        int cycleDays = PreferenceManager.getDefaultSharedPreferences(context).getInt("prefs_cycle_days", 28);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same explicit intent yields the same PendingIntent on every
        // call, so a new setRepeating replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CycleAlarm.class), PendingIntent.FLAG_IMMUTABLE);

        try {
            Calendar nextPeriod = Calendar.getInstance();
            // The date parses to local midnight, so 2026-03-01 with 28 days gives a first trigger
            // of 2026-03-29 00:00 and an interval of 28 * 86,400,000 ms; the int times long
            // product is computed as long.
            nextPeriod.setTimeInMillis(DateUtils.toMillis(lastPeriodDate));
            nextPeriod.add(Calendar.DATE, cycleDays);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextPeriod.getTimeInMillis(), cycleDays * AlarmManager.INTERVAL_DAY, pendingIntent);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
