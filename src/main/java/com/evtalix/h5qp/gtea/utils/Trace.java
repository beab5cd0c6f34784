/*
 * Joins the string forms of all arguments with no separator and logs the result under the "gtea"
 * tag, at debug level from info and at error level from error.
 */
package com.evtalix.h5qp.gtea.utils;

import android.util.Log;

public class Trace {
    public static final String TAG = "gtea";

    public static void info(Object... args)
    {
        StringBuilder buf = new StringBuilder();
        for (Object v : args) {
            buf.append(v);
        }
        Log.d(TAG, buf.toString());
    }

    public static void error(Object... args)
    {
        StringBuilder buf = new StringBuilder();
        for (Object v : args) {
            buf.append(v);
        }
        Log.e(TAG, buf.toString());
    }
}
