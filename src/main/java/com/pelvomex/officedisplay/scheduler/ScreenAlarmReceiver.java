package com.pelvomex.officedisplay.scheduler;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.pelvomex.officedisplay.utils.PreferenceHelper;

/**
 * Receives AlarmHelper's alarms. Screen-off locks the screen when DeviceAdmReceiver is an active
 * device admin; screen-on wakes the screen. Each alarm still in use is set again for the next day.
 */
public class ScreenAlarmReceiver extends BroadcastReceiver {
    /** How long the screen-on wake lock holds the screen on; the window's keep-screen-on takes over. */
    static final long WAKE_LOCK_TIMEOUT_MS = 10 * 1000;

    /** Kept so the wake lock is not collected, and released, before its timeout. */
    private static PowerManager.WakeLock sWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AlarmHelper.ACTION_SCREEN_OFF.equals(action)) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = new ComponentName(context, DeviceAdmReceiver.class);
            if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.lockNow();
            }
            if (PreferenceHelper.getBoolean(PreferenceHelper.isUseOffScr, false)) {
                AlarmHelper.register_ScreenOff_Alarm(context);
            }
        } else if (AlarmHelper.ACTION_SCREEN_ON.equals(action)) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
            }
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "officedisplay:ScreenOn");
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
            sWakeLock = wakeLock;
            if (PreferenceHelper.getBoolean(PreferenceHelper.isUseOnScr, false)) {
                AlarmHelper.register_ScreenOn_Alarm(context);
            }
        }
    }
}
