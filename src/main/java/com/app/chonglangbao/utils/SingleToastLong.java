/*
 * Keeps one long Toast and reuses it, changing only its text, so quick messages replace each other
 * instead of queueing.
 */
package com.app.chonglangbao.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * One long toast, reused so that a new message replaces the one on screen.
 */
public class SingleToastLong {
	private static Toast toast;
	private static Context app;

	public static void showToast(Context context, String msg) {
		// A new Toast is made only the first time, or when the application context differs from
		// the stored one.
		if (toast == null || app != context.getApplicationContext()) {
			app = context.getApplicationContext();
			toast = Toast.makeText(app, msg, Toast.LENGTH_LONG);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
}
