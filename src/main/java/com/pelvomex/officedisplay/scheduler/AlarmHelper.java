/*
 * Schedules two separate broadcasts to ScreenAlarmReceiver, one to switch the screen on and one to
 * switch it off. register reads the stored time, computes the next trigger with nextAlarmTime and
 * sets a wake-up alarm. unregister rebuilds an identical PendingIntent to cancel it. The on and
 * off alarms differ in both action and request code, so each can be set or cancelled without
 * touching the other.
 */
package com.pelvomex.officedisplay.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvomex.officedisplay.utils.PreferenceHelper;

import java.util.Calendar;

/**
 * The screen schedule's alarms. Each fires once, at the next occurrence of the time
 * Dialog_Scheduler stored ("H:M" in PreferenceHelper.ontime / offtime), and ScreenAlarmReceiver
 * sets it again for the next day.
 */
public class AlarmHelper {
    public static final String ACTION_SCREEN_ON = "com.pelvomex.officedisplay.scheduler.ACTION_SCREEN_ON";
    public static final String ACTION_SCREEN_OFF = "com.pelvomex.officedisplay.scheduler.ACTION_SCREEN_OFF";

    /**
     * Used when no time has been stored yet.
     */
    static final String DEFAULT_ON_TIME = "9:00";
    static final String DEFAULT_OFF_TIME = "18:00";

    /**
     * Cancelling matches on the request code as well as the intent, so unregister must pass the
     * same code that register used.
     */
    private static final int REQUEST_SCREEN_ON = 7001;
    private static final int REQUEST_SCREEN_OFF = 7002;

    private AlarmHelper() {
    }

    public static void register_ScreenOn_Alarm(Context context) {
        register(context, ACTION_SCREEN_ON, REQUEST_SCREEN_ON,
                PreferenceHelper.getString(PreferenceHelper.ontime, DEFAULT_ON_TIME));
    }

    public static void Unregister_ScreenOn_Alarm(Context context) {
        unregister(context, ACTION_SCREEN_ON, REQUEST_SCREEN_ON);
    }

    public static void register_ScreenOff_Alarm(Context context) {
        register(context, ACTION_SCREEN_OFF, REQUEST_SCREEN_OFF,
                PreferenceHelper.getString(PreferenceHelper.offtime, DEFAULT_OFF_TIME));
    }

    public static void Unregister_ScreenOff_Alarm(Context context) {
        unregister(context, ACTION_SCREEN_OFF, REQUEST_SCREEN_OFF);
    }

    /**
     * The next moment, after now, whose local time is time ("H:M", 24-hour): today when that time
     * is still ahead, otherwise tomorrow.
     */
    public static long nextAlarmTime(String time, long now) {
        // "9:00" splits into "9" and "00"; a string without a colon throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] hourMinute = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0].trim()));
        calendar.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1].trim()));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // For example, now 18:30 and time "9:00" gives today 9:00, which is not after now, so it
        // becomes tomorrow 9:00; a time equal to now also moves to the next day. The calendar uses
        // the default time zone.
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    private static PendingIntent pendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, ScreenAlarmReceiver.class);
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent per action and request code; FLAG_IMMUTABLE
        // is added only from API 23, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    private static void register(Context context, String action, int requestCode, String time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = pendingIntent(context, action, requestCode);
        long triggerAt = nextAlarmTime(time, System.currentTimeMillis());
        // Exact, and allowed while the device idles, so the screen changes on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        } else {
            // Before KitKat, set already fires at the exact time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        }
    }

    private static void unregister(Context context, String action, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = pendingIntent(context, action, requestCode);
        alarmManager.cancel(operation);
        // Cancelling the alarm leaves the PendingIntent valid; this call also invalidates the
        // PendingIntent itself.
        operation.cancel();
    }
}
