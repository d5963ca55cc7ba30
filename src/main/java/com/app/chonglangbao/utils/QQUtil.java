/*
 * Holds one waiting dialog in a static field. dismissDialog closes it if it is showing and always
 * drops the reference, so repeated calls do nothing.
 */
package com.app.chonglangbao.utils;

import android.app.Dialog;

/**
 * QQ sign-in helper: the sign-in listeners close the waiting dialog through it.
 */
public class QQUtil {
	private static Dialog dialog;

	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
