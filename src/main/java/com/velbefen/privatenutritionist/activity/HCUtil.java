/*
 * Reports whether a service with the given class name is running. It scans every running service
 * the activity manager returns and compares fully qualified class names exactly.
 */
package com.velbefen.privatenutritionist.activity;

import android.app.ActivityManager;
import android.content.Context;

public class HCUtil {

    public static boolean isServiceRunning(Context in_context, String in_className) {
        ActivityManager manager = (ActivityManager) in_context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(in_className)) {
                return true;
            }
        }
        return false;
    }
}
