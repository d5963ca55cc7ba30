/*
 * Returns the absolute path of the primary external storage directory.
 */
package com.app.chonglangbao.utils;

import android.os.Environment;

public class OSUtils {

	public static String getSdCardDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
