/*
 * Static logging helpers that join all their arguments with a StringBuilder, where a null appears
 * as null. They log the result under the tag gtea at debug or error level.
 */
package com.fendezo.utils;

import android.util.Log;

public class Trace {
	public static final String TAG = "gtea";
	
	public static void info(Object ... args)
    {
		StringBuilder	buf = new StringBuilder();
		for (Object v:args) {
			buf.append(v);
		}
		Log.d(TAG, buf.toString());
    }	
	public static void error(Object ... args)
    {
		StringBuilder	buf = new StringBuilder();
		for (Object v:args) {
			buf.append(v);
		}
		Log.e(TAG, buf.toString());
    }	
}
