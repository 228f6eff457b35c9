// Stand-in for the game platform's Utils: the running app's package name, and empty ids for the
// platform's project and channel and for the device, since neither exists here.
package com.google.extra.platform;

import android.app.ActivityThread;

public class Utils {
    public static String get_package_name() {
        return ActivityThread.currentApplication().getPackageName();
    }

    public static String get_prjid() {
        return "";
    }

    public static String get_lsn() {
        return "";
    }

    public static String get_mmid() {
        return "";
    }

    public static String get_appid() {
        return "";
    }

    public static String get_imei() {
        return "";
    }

    public static String get_imsi() {
        return "";
    }
}
