/*
 * Forwards to android.util.Log, turning a null message into the text "null".
 */
package it.quariza.utils;

import android.util.Log;

/** Log shorthand. */
public class DLog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
