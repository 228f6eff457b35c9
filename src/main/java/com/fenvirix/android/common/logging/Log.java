/*
 * Forwards info-level messages, with their tag, to Android's android.util.Log.
 */
package com.fenvirix.android.common.logging;

public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
