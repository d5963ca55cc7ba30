/*
 * Formats byte counts with decimal units from B up to TB.
 */
package com.app.chonglangbao.utils;

import java.text.DecimalFormat;

public class StringUtil {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/** Traffic in bytes as {number, unit}, in decimal units: 1500000000 gives {"1.5", "GB"}. */
	public static String[] trafficWithEndPrefix(long bytes) {
		double value = bytes;
		int i = 0;
		// Divides by 1000 until the value is below 1000 or has reached TB, so larger values stay
		// in TB; 2000 gives 2 KB, and negative values scale by their size.
		while (Math.abs(value) >= 1000 && i < UNITS.length - 1) {
			value /= 1000;
			i++;
		}
		// At most two decimals with trailing zeros dropped: 1234567 gives {"1.23", "MB"}.
		return new String[] { new DecimalFormat("0.##").format(value), UNITS[i] };
	}

	/** Traffic in bytes with its unit: 500000000 gives "500MB". */
	public static String trafficEndPrefix(long bytes) {
		String[] parts = trafficWithEndPrefix(bytes);
		return parts[0] + parts[1];
	}
}
