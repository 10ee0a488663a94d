/*
 * Forwards error messages to Android's Log.e with the given tag.
 */
package com.ixlatec.bullvpn.Helper;

import android.util.Log;

public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
