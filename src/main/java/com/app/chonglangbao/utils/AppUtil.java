/*
 * Static helpers shared across the app: the default preferences, toasts that may be requested from
 * any thread, dp conversion, a ready-made waiting dialog, recharge-screen intents, and checks on
 * installed packages and on whether the app's process is in the foreground. The recharge helpers
 * take the card from the connected box first and from saved preferences second. They then wrap
 * that card in a one-element list extra.
 */
package com.app.chonglangbao.utils;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.activity.RechargeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide helpers: preferences, toasts, sizes, the recharge screen.
 */
public class AppUtil {

	/** The app's one preferences file (token, acc, pwd, nickname, sessions...). */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void showTst(Context context, String msg) {
		toast(context, msg, Toast.LENGTH_LONG);
	}

	public static void showTstShortTime(Context context, String msg) {
		toast(context, msg, Toast.LENGTH_SHORT);
	}

	/** Shows the toast on the main thread; some callers run on worker threads. */
	private static void toast(Context context, final String msg, final int duration) {
		// The application context is captured, so the posted runnable does not hold the caller,
		// which may be an Activity.
		final Context app = context.getApplicationContext();
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(app, msg, duration).show();
			}
		};
		// On the main thread the toast shows at once; from any other thread it is posted to the
		// main looper, since a Toast needs a looper thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static int dip2px(Context context, float dp) {
		return LayoutUtil.dip2px(context, dp);
	}

	public static ProgressDialog getProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		// The message reads "please wait"; the dialog is returned unshown, so the caller decides
		// when to show it.
		dialog.setMessage("请稍候...");
		return dialog;
	}

	/**
	 * Recharge screen for the current card: the box's ICCID when a box is connected, else the saved
	 * main card; no alias label.
	 */
	public static Intent getRechargeIntent(Context context) {
		CLBManager manager = CLBManager.instance(context);
		// Without a connected box the id starts empty, so the saved card is used.
		String iccid = manager.isConnectBox() ? manager.getCurrentDeviceId() : "";
		// The literal string "null" counts as no id, just like null and the empty string.
		if (TextUtils.isEmpty(iccid) || "null".equals(iccid)) {
			// Falls back to the card saved under the key mainssid in a preferences file of the
			// same name; if nothing is saved, an empty entry is passed on.
			iccid = context.getSharedPreferences("mainssid", Context.MODE_PRIVATE).getString("mainssid", "");
		}
		return getRechargeIntent(context, iccid);
	}

	/** Recharge screen for one card entry, "iccid" or "iccid(alias)". */
	public static Intent getRechargeIntent(Context context, String cardEntry) {
		ArrayList<String> cards = new ArrayList<String>();
		// RechargeActivity takes a list of entries even when there is only one card.
		cards.add(cardEntry);
		return new Intent(context, RechargeActivity.class).putStringArrayListExtra(RechargeActivity.EXT_CARDLIST, cards);
	}

	/** Some callers pass an Activity that was never attached; that counts as not installed. */
	public static boolean isApkInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws for a package that is not installed; any exception at all
			// becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** True when the app's process is no longer in the foreground. */
	public static boolean isBackToHome(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The list may be null. That case, and a list with no entry for this package, both count
		// as being in the background.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo p : processes) {
				if (p.processName.equals(context.getPackageName())) {
					// Any importance other than foreground, including visible, counts as having
					// gone back home.
					return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}
}
