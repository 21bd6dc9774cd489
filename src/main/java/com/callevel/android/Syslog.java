/*
 * Writes messages to the Android log under one fixed tag, and String.valueOf turns a null message
 * into the text "null".
 */
package com.callevel.android;

import android.util.Log;

public class Syslog {
    public static void Verbose(String msg) {
        Log.v("callevel", String.valueOf(msg));
    }

    public static void Error(String msg) {
        Log.e("callevel", String.valueOf(msg));
    }
}
