package com.pelvomex.officedisplay.scheduler;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin (force-lock policy, res/xml/device_admin.xml) through which the screen
 * schedule locks the screen.
 */
public class DeviceAdmReceiver extends DeviceAdminReceiver {
}
