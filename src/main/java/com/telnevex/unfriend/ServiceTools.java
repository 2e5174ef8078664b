/*
 * Tells whether a service class is running by matching its name against the running services that
 * ActivityManager reports.
 */
package com.telnevex.unfriend;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceTools {
    /**
     * Whether the given service of this app is running.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares only fully qualified class names; the component's package is not checked.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
