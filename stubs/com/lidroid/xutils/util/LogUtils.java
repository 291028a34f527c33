/*
 * Stand-in for the xUtils library's LogUtils (xUtils is not on Maven Central): only what this
 * project calls, written on android.util.Log.
 */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "galvelix";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
