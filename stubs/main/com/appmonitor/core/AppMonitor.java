/*
 * Plain stand-in for com.appmonitor.core.AppMonitor, an outside memory-leak monitor that no
 * registry serves. It holds only the two calls MainActivity makes. No monitor runs here, so no
 * process is the monitor's own and installing it watches nothing.
 */
package com.appmonitor.core;

import android.app.Application;
import android.content.Context;

public class AppMonitor {

    /** True only inside the monitor's own analysis process, which this stand-in never starts. */
    public static boolean isMonitorProcess(Context context) {
        return false;
    }

    /** Would start watching the application's activities for leaks; the stand-in watches none. */
    public static void install(Application application) {
    }
}
