/*
 * Hosts the app's main screen: a sliding left menu and a main content fragment whose first four
 * pages are kept in static fields for other code. Creation registers a receiver for box connection
 * changes, then queries the box and sets up update checks, fragments, the menu and push, and
 * finally registers the connectivity and push receivers. Each connectivity broadcast refreshes the
 * page references. When a network is up, it also repeats the sign-in chosen by the stored last
 * login type, after which updateUser refreshes the header, points and avatar. A heartbeat asks the
 * smart tree page for box info every three seconds from onStart until onDestroy. The back key goes
 * through a two-press exit with a confirming dialog.
 */
package com.app.chonglangbao;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.app.chonglangbao.activity.CLBApp;
import com.app.chonglangbao.activity.HeaderPanelActivity;
import com.app.chonglangbao.activity.MainLoginActivity;
import com.app.chonglangbao.db.LandDivideDB;
import com.app.chonglangbao.fragment.LeftMenuFragment;
import com.app.chonglangbao.fragment.MainContentFragment;
import com.app.chonglangbao.fragment.subPagers.FragmentDiscovery;
import com.app.chonglangbao.fragment.subPagers.FragmentPersonCenter;
import com.app.chonglangbao.fragment.subPagers.FragmentPointShop;
import com.app.chonglangbao.fragment.subPagers.FragmentSmartTree;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.Error;
import com.app.chonglangbao.model.LandDivide;
import com.app.chonglangbao.model.User;
import com.app.chonglangbao.service.landDivideServeice;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.utils.AppUtil;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.soundcloud.android.crop.Crop;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainUI extends HeaderPanelActivity {
	public static final int ALBUM_REQUEST_CODE = 1;

	public static final int CAMERA_REQUEST_CODE = 2;

	public static final int CROP_REQUEST_CODE = 4;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public Button camera, album;
	public static final String TAG = "MyActivity";

	private static final String LEFT_MUNE_TAG = "LEFT_MUNE_TAG";
	private static final String MAIN_MUNE_TAG = "MAIN_MUNE_TAG";
	LeftMenuFragment leftMenuFragment;
	MainContentFragment mainContentFragment;
	SlidingMenu sm;
	/**
	 * Decides whether updateUser downloads and saves the avatar. It is static, set true in
	 * initReceiver on each creation and set false once a downloaded avatar has been written to
	 * external storage.
	 */
	public static boolean isUpdate = true;
	MyCustomDialog myCustomDialog;

	/**
	 * These four are assigned from pages 0 to 3 of the main content fragment on every connectivity
	 * broadcast, so they stay null until the first one arrives.
	 */
	public static FragmentSmartTree smartTree;
	public static FragmentDiscovery discovery;
	public static FragmentPersonCenter personCenter;
	public static FragmentPointShop pointShop;

	public static FragmentSmartTree getSmartTree() {
		return smartTree;
	}

	public static FragmentDiscovery getDiscovery() {
		return discovery;
	}

	public static FragmentPointShop getPointShop() {
		return pointShop;
	}

	public static FragmentPersonCenter getPersonCenter() {
		return personCenter;
	}

	private DisplayImageOptions options;
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo netInfo;

	MyCustomDialog net_change_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_content_tag);
		// Records that the app has been opened, so the FirstUse key reads false from now on.
		SharedPreferences sp = getSharedPreferences("FirstUse",
				Context.MODE_PRIVATE);
		sp.edit().putBoolean("FirstUse", false).commit();
		// The handshake answers on its own thread; boxReceiver binds the box's card once it has.
		registerReceiver(boxReceiver, new IntentFilter(CLBManager.CLBBOX_CONNECTED_CHANGE));
		CLBManager cm = CLBManager.instance(this);
		cm.checkBoxWifi();
		cm.getBoxInfo();
		// initData must add the fragments before any connectivity broadcast looks them up by tag,
		// and initReceiver registers that receiver after everything else is set up.
		initThird();
		initData();
		initView();
		initPush();
		initReceiver();
		// Other classes reach this activity and the application context through these static
		// fields.
		CLBApp.mainUI = this;
		CLBApp.globleContext = this.getApplicationContext();
	}

	/**
	 * Starts the address-loading service only when the query returns null; an empty list does not
	 * start it.
	 */
	private void initAddress() {
		LandDivideDB landDivideDB = LandDivideDB.getInstance(getBaseContext());
		List<LandDivide> list = landDivideDB.queryAddress(null, null);
		if (list == null) {
			Intent i = new Intent(this, landDivideServeice.class);
			startService(i);
		}
	}

	/**
	 * Set in initThird from User.loginType, defaulting to ZS when that is null.
	 */
	public static String loginType;
	/**
	 * Target file for the camera capture; onActivityResult sends it to cropping after a successful
	 * CONSULT_DOC_CAMERA result.
	 */
	public static File cmOutputFile;
	public static final int CONSULT_DOC_CAMERA = 1001;
	public static final int CORP_CAMERA_IMAGE = 1002;

	private void initReceiver() {
		// Resetting isUpdate lets updateUser fetch and save the avatar again in each newly created
		// activity.
		isUpdate = true;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myNetReceiver, mFilter);
		registerReceiver(mPushReceiver, new IntentFilter(
				"ACT_PUSH_MESSAGE_FROM_UMENG"));
	}

	private boolean isFirstIn = true;

	/**
	 * The intent is never read, so the sign-in callbacks can call onReceive with a null intent to
	 * force a rebind check.
	 */
	private BroadcastReceiver boxReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			CLBManager cm = CLBManager.instance(MainUI.this);
			if (cm.isConnectBox()) {
				final String iccid = CLBManager.getSSID(MainUI.this);
				// oldICCID is static and starts empty, so the first box connection in a process always
				// binds. After that it rebinds only when the SSID changes. It is updated only on
				// success, so a failed bind is retried on the next handshake.
				if (oldICCID.equals("") || !iccid.equals(oldICCID)) {
					CLBManager.bindIccid(MainUI.this, cm.getCurrentDeviceId(), null,
							new JsonCallBack() {

								@Override
								public void onJSONResponse(boolean isSuccess,
										org.json.JSONObject response, Throwable e) {
									if (isSuccess) {
										oldICCID = iccid;
									}
								}
							});
				}
			}
		}
	};

	/**
	 * Pages are taken by index and cast, so the casts must match the order in which the main
	 * content fragment builds its pages. getMainMenuFragment returns null until the transaction
	 * from initData has run.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			smartTree = (FragmentSmartTree) getMainMenuFragment().getPages()
					.get(0);
			discovery = (FragmentDiscovery) getMainMenuFragment().getPages()
					.get(1);
			pointShop = (FragmentPointShop) getMainMenuFragment().getPages()
					.get(2);
			personCenter = (FragmentPersonCenter) getMainMenuFragment()
					.getPages().get(3);
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				netInfo = mConnectivityManager.getActiveNetworkInfo();
				// With a network, the box Wi-Fi is checked again and the last login type picks the
				// sign-in. ZS calls the Context overload, while WX and QQ pass their saved session
				// strings. An empty or unknown type signs nothing in.
				if (netInfo != null && netInfo.isAvailable()) {
					CLBManager cm = CLBManager.instance(MainUI.this);
					cm.checkBoxWifi();

					// Auto login once the network is available
					String lastLoginType = MainUI.this.getSharedPreferences(
							"LastLoginType", Context.MODE_PRIVATE).getString(
							"LastLoginType", "");
					if ("ZS".equals(lastLoginType)) {
						UserManager.getUserManager(MainUI.this).autoLogin(
								MainUI.this, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {
										AppUtil.showTst(
												getApplicationContext(), "\u767b\u5f55\u6210\u529f");
										updateUser();
										// the sign-in set the token anew: a bind sent meanwhile was refused
										boxReceiver.onReceive(MainUI.this, null);
										if (smartTree != null)
											smartTree.updateUi();
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] responseBody, Throwable error) {
										// The dialog callback ignores which choice was made. It
										// always opens the login screen and finishes this
										// activity.
										MyCustomDialog dialog = new MyCustomDialog(
												MainUI.this, "\u767b\u5f55\u5931\u6548",
												"\u5f53\u524d\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
												new MyCustomDialog.OnCustomDialogListener() {
													@Override
													public void back(
															boolean suc,
															String name) {
														startActivity(new Intent()
																.setClass(
																		MainUI.this,
																		MainLoginActivity.class));
														finish();
													}
												});
										dialog.show();
									}
								});
					} else if ("WX".equals(lastLoginType)) {
						// The session is read from AppUtil's preferences. An empty string is sent
						// when none was saved.
						String lastWxSession = AppUtil.getPreferences(
								MainUI.this).getString("lastWXSession", "");
						UserManager.getUserManager(MainUI.this).autoLogin(
								lastWxSession, new JsonCallBack() {
									@Override
									public void onJSONResponse(boolean isSuccess,
											JSONObject response, Throwable e) {
										// On success, the user parsed from the response replaces
										// the stored one and the login type is saved again. With a
										// null response, only the logged-in flag is set before the
										// header refresh.
										if (isSuccess) {
											UserManager um = UserManager
													.getUserManager(MainUI.this);
											um.setIsLogin(true);
											if (response != null) {
												User user = new Gson().fromJson(
														response.toString(),
														User.class);
												um.setUser(user);
												SharedPreferences sp = getSharedPreferences(
														"LastLoginType",
														Context.MODE_PRIVATE);
												sp.edit()
														.putString(
																"LastLoginType",
																"WX").commit();
											}
											updateUser();
											if (smartTree != null) {
												smartTree.getBoxInfo();
												smartTree.updateUi();
											}
										} else if (response != null) {
											Error error = new Gson().fromJson(
													response.toString(),
													Error.class);
											// Only error code 31101 sends the user back to the
											// login screen. Any other code, or a failure without a
											// response body, passes silently.
											if (error.getCode() == 31101) {
												MyCustomDialog dialog = new MyCustomDialog(
														MainUI.this,
														"\u767b\u5f55\u5931\u6548",
														"\u5f53\u524d\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
														new MyCustomDialog.OnCustomDialogListener() {
															@Override
															public void back(
																	boolean suc,
																	String name) {
																startActivity(new Intent()
																		.setClass(
																				MainUI.this,
																				MainLoginActivity.class));
																finish();
															}
														});
												dialog.show();
											}
										}
									}
								});
					} else if ("QQ".equals(lastLoginType)) {
						// Follows the WX branch step for step, with the QQ session key and the QQ
						// type string.
						String lastQqSession = AppUtil.getPreferences(
								MainUI.this).getString("lastQQSession", "");

						UserManager.getUserManager(MainUI.this).autoLogin(
								lastQqSession, new JsonCallBack() {

									@Override
									public void onJSONResponse(boolean isSuccess,
											JSONObject response, Throwable e) {
										if (isSuccess) {
											UserManager um = UserManager
													.getUserManager(MainUI.this);
											um.setIsLogin(true);
											if (response != null) {
												User user = new Gson().fromJson(
														response.toString(),
														User.class);
												um.setUser(user);
												SharedPreferences sp = getSharedPreferences(
														"LastLoginType",
														Context.MODE_PRIVATE);
												sp.edit()
														.putString(
																"LastLoginType",
																"QQ").commit();
											}
											updateUser();
											if (smartTree != null) {
												smartTree.getBoxInfo();
												smartTree.updateUi();
											}
										} else if (response != null) {
											Error error = new Gson().fromJson(
													response.toString(),
													Error.class);
											if (error.getCode() == 31101) {
												MyCustomDialog dialog = new MyCustomDialog(
														MainUI.this,
														"\u767b\u5f55\u5931\u6548",
														"\u5f53\u524d\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
														new MyCustomDialog.OnCustomDialogListener() {
															@Override
															public void back(
																	boolean suc,
																	String name) {
																startActivity(new Intent()
																		.setClass(
																				MainUI.this,
																				MainLoginActivity.class));
																finish();
															}
														});
												dialog.show();
											}
										}
									}
								});
					}

					// Runs right after the sign-in request is sent, without waiting for its
					// answer. smartTree comes from page 0 above and is used here without a null
					// check.
					CLBManager.instance(MainUI.this).getBoxInfo();
					smartTree.getBoxInfo();

				} else if (netInfo == null || !netInfo.isAvailable()) {
					// Without a network, the stored account is shown, or the default text
					// when none is stored.
					CLBApp.userMibile.setText(AppUtil.getPreferences(
							MainUI.this).getString("acc", "\u672a\u767b\u5f55"));
				}
				// The first broadcast after registration only clears isFirstIn. Later ones also
				// refresh the smart tree page 3000 ms afterwards, on that page's own handler.
				if (!isFirstIn) {
					smartTree.mUiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							smartTree.updateUi();
						}
					}, 3000);

				}
				isFirstIn = false;
			}
		}
	};

	private void initThird() {

		// Checks for an app update unless the launching intent sets notifyUpdate to false; a
		// missing extra counts as true.
		if (getIntent().getBooleanExtra("notifyUpdate", true)) {
			UmengUpdateAgent.update(MainUI.this);
		}
		if (User.loginType == null) {
			loginType = "ZS";
		} else {
			loginType = User.loginType;
		}
		// -1 is the default that getTrafficNotice returns when nothing has been saved. In that
		// case the value 50 is saved with 0 as the last argument.
		if (getTrafficNotice().equals("-1")) {
			CLBManager.saveNotice(this, 50 + "", 0);
		}
	}

	/**
	 * Static flag that the exit confirmation sets back to true.
	 */
	public static boolean isNoticeHaveNoTraffic = true;
	private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	};

	/**
	 * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when it
	 * is missing, and the method then returns 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private void initView() {
		// The menu is attached to the activity content in sliding-content mode before its layout
		// is set. A fade degree of 0.35 is configured, but fading is disabled.
		sm = new SlidingMenu(this);

		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);

		sm.setMode(SlidingMenu.LEFT);
		sm.setFadeDegree(.35f);
		sm.setFadeEnabled(false);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		sm.setMenu(R.layout.fragment_left);
		// The avatar loads in updateUser use these options, so the images are decoded at full
		// ARGB_8888 colour.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();

		CLBApp.mainUI = this;
		// The dialog opens the system Wi-Fi picker only when the positive choice is reported (suc
		// true).
		net_change_dialog = new MyCustomDialog(this, "\u63d0\u793a",
				"\u65e0\u6cd5\u4e0a\u7f51\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e",
				new MyCustomDialog.OnCustomDialogListener() {

					@Override
					public void back(boolean suc, String name) {
						if (suc) {
							Intent intent = new Intent();
							intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
							MainUI.this.startActivity(intent);
						}
					}
				});

	}

	public SlidingMenu getSlidingMenu() {
		return sm;
	}

	/**
	 * Both fragments are added under fixed tags so getMainMenuFragment and getLeftMenuFragment can
	 * find them. commit only schedules the transaction, so those lookups return null until it has
	 * run.
	 */
	private void initData() {
		leftMenuFragment = new LeftMenuFragment();
		mainContentFragment = new MainContentFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fl_left_menu, leftMenuFragment, LEFT_MUNE_TAG);
		transaction
				.replace(R.id.fl_main_menu, mainContentFragment, MAIN_MUNE_TAG);
		transaction.commit();

	}

	public MainContentFragment getMainMenuFragment() {
		return (MainContentFragment) getFragmentManager()
				.findFragmentByTag(MAIN_MUNE_TAG);
	}

	public LeftMenuFragment getLeftMenuFragment() {
		return (LeftMenuFragment) getFragmentManager()
				.findFragmentByTag(LEFT_MUNE_TAG);
	}

	/**
	 * Turns on push delivery for this device through the push SDK.
	 */
	private void initPush() {
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();

	}

	@Override
	public String getTrafficNotice() {
		// Returns -1 when no notice value has been stored.
		return getSharedPreferences("traffic_notice", Context.MODE_PRIVATE)
				.getString("traffic_notice", "-1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops only the smart tree page's own refresh, which onRestart starts again; the
		// activity's HeatBeat keeps running.
		if (smartTree != null) {
			smartTree.stopHeat();
		}

	}

	/**
	 * Shows the current or cached user at once with updateUser, then repeats the sign-in for the
	 * stored login type. A success calls smartTree.checkNew and refreshes the header again. These
	 * callbacks use smartTree without a null check, so a connectivity broadcast must have set it
	 * first.
	 */
	public void beforeUpdateUser() {
		String lastLoginType = getSharedPreferences("LastLoginType",
				Context.MODE_PRIVATE).getString("LastLoginType", "");
		if ("ZS".equals(lastLoginType)) {
			updateUser();
			UserManager.getUserManager(MainUI.this).autoLogin(this,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							smartTree.checkNew();
							updateUser();
							// The same rebind check the network receiver runs after its ZS
							// sign-in.
							boxReceiver.onReceive(MainUI.this, null);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							MyCustomDialog dialog = new MyCustomDialog(
									MainUI.this, "\u767b\u5f55\u5931\u6548", "\u5f53\u524d\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
									new MyCustomDialog.OnCustomDialogListener() {
										@Override
										public void back(boolean suc,
												String name) {
											startActivity(new Intent().setClass(
													MainUI.this,
													MainLoginActivity.class));
											finish();
										}
									});
							dialog.show();

						}
					});
		} else if ("WX".equals(lastLoginType)) {
			updateUser();
			String lastWxSession = AppUtil.getPreferences(MainUI.this)
					.getString("lastWXSession", "");
			UserManager.getUserManager(MainUI.this).autoLogin(lastWxSession,
					new JsonCallBack() {
						@Override
						public void onJSONResponse(boolean isSuccess,
								JSONObject response, Throwable e) {
							if (isSuccess) {
								smartTree.checkNew();
								UserManager um = UserManager
										.getUserManager(MainUI.this);
								um.setIsLogin(true);
								if (response != null) {
									User user = new Gson().fromJson(response
											.toString(), User.class);
									um.setUser(user);
									SharedPreferences sp = getSharedPreferences(
											"LastLoginType",
											Context.MODE_PRIVATE);
									sp.edit().putString("LastLoginType", "WX")
											.commit();
								}
								updateUser();
							} else if (response != null) {
								Error error = new Gson().fromJson(response
										.toString(), Error.class);
								if (error.getCode() == 31101) {
									MyCustomDialog dialog = new MyCustomDialog(
											MainUI.this, "\u767b\u5f55\u5931\u6548",
											"\u5f53\u524d\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
											new MyCustomDialog.OnCustomDialogListener() {
												@Override
												public void back(boolean suc,
														String name) {
													startActivity(new Intent()
															.setClass(
																	MainUI.this,
																	MainLoginActivity.class));
													finish();
												}
											});
									dialog.show();
								}
							}
						}
					});
		} else if ("QQ".equals(lastLoginType)) {
			String lastQqSession = AppUtil.getPreferences(MainUI.this)
					.getString("lastQQSession", "");
			updateUser();
			UserManager.getUserManager(MainUI.this).autoLogin(lastQqSession,
					new JsonCallBack() {

						@Override
						public void onJSONResponse(boolean isSuccess,
								JSONObject response, Throwable e) {
							if (isSuccess) {
								smartTree.checkNew();
								UserManager um = UserManager
										.getUserManager(MainUI.this);
								um.setIsLogin(true);
								if (response != null) {
									User user = new Gson().fromJson(response
											.toString(), User.class);
									um.setUser(user);
									SharedPreferences sp = getSharedPreferences(
											"LastLoginType",
											Context.MODE_PRIVATE);
									sp.edit().putString("LastLoginType", "QQ")
											.commit();
								}
								updateUser();
							} else if (response != null) {
								Error error = new Gson().fromJson(response
										.toString(), Error.class);
								if (error.getCode() == 31101) {
									MyCustomDialog dialog = new MyCustomDialog(
											MainUI.this, "\u767b\u5f55\u5931\u6548",
											"\u5f53\u524d\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
											new MyCustomDialog.OnCustomDialogListener() {
												@Override
												public void back(boolean suc,
														String name) {
													startActivity(new Intent()
															.setClass(
																	MainUI.this,
																	MainLoginActivity.class));
													finish();
												}
											});
									dialog.show();
								}
							}
						}
					});
		}
	}

	/**
	 * When signed in, fills the menu header from the current user, fetches points and saves the
	 * display name under nickname. When signed out, shows the saved nickname and acc values, or
	 * the default text, together with the avatar file cached earlier.
	 */
	void updateUser() {
		if (UserManager.getUserManager(this).isLogin()) {
			UserManager um = UserManager.getUserManager(this);
			User user = um.getUser();
			String moblie = "";
			if (user != null) {
				moblie = user.mobile;
			}
			if (TextUtils.isEmpty(moblie)) {
			}
			User currentUser = UserManager.getUserManager(this).getUser();
			CLBApp.nickName.setText(currentUser.getDisplayName());
			CLBApp.userMibile.setText(currentUser.mobile);
			SharedPreferences sp = AppUtil.getPreferences(this);

			getCurrentUserPoint();
			sp.edit()
					.putString(
							"nickname",
							UserManager.getUserManager(this).getUser()
									.getDisplayName()).commit();
			// Skipped once isUpdate is false, so repeated header refreshes in one activity
			// instance do not download the avatar again.
			if (isUpdate) {
				// Load the avatar and cache it on external storage
				ImageLoader
						.getInstance()
						.displayImage(
								UserManager.getUserManager(this).getUser().avatar,
								CLBApp.userHeader, options,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String imageUri,
											View view) {
									}

									@Override
									public void onLoadingFailed(String imageUri,
											View view, FailReason failReason) {
									}

									@Override
									public void onLoadingComplete(String imageUri,
											View view, Bitmap loadedImage) {
										// Replaces tecroll_avatar.jpg in the external storage root
										// with the loaded bitmap, written as JPEG at quality 90.
										// The signed-out branch later shows this same file.
										File path = Environment
												.getExternalStorageDirectory();
										File newFile = new File(path,
												"tecroll_avatar.jpg");
										if (newFile.exists())
											newFile.delete();

										FileOutputStream out = null;
										try {
											out = new FileOutputStream(
													newFile);
											// With a null bitmap the file is created but nothing
											// is written to it, and isUpdate still turns false.
											if (loadedImage != null) {
												loadedImage.compress(
														Bitmap.CompressFormat.JPEG,
														90, out);
											}
											out.flush();
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											try {
												if (out != null)
													out.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										isUpdate = false;
									}

									@Override
									public void onLoadingCancelled(String imageUri,
											View view) {
									}
								});
			}
		} else {
			CLBApp.nickName.setText(AppUtil.getPreferences(MainUI.this)
					.getString("nickname", "\u672a\u767b\u5f55"));
			CLBApp.userMibile.setText(AppUtil.getPreferences(MainUI.this)
					.getString("acc", "\u672a\u767b\u5f55"));
			File path = Environment.getExternalStorageDirectory();
			File newFile = new File(path, "tecroll_avatar.jpg");
			String imagePath = newFile.getPath();
			String imageUrl = ImageDownloader.Scheme.FILE.wrap(imagePath);
			ImageLoader.getInstance().displayImage(imageUrl, CLBApp.userHeader,
					options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myCustomDialog != null)
			myCustomDialog.dismissDialog();
		// Removes the heartbeat's pending callback so box refreshes stop with the activity.
		mHeatBeat.stop();
		// The receivers are registered once, in onCreate and initReceiver. Each must be unregistered exactly
		// once, or unregisterReceiver throws.
		unregisterReceiver(myNetReceiver);
		unregisterReceiver(mPushReceiver);
		unregisterReceiver(boxReceiver);

		if (smartTree != null) {
			smartTree.stopHeat();
		}

	}

	// Resets the double-press exit flag
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				isExit = false;
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key never reaches super, so it does not finish the activity by itself; exit
		// handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Consumes the first back press in a dialog that uses this listener, while repeated key events
	 * pass through.
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& event.getRepeatCount() == 0) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Static, so it is shared across instances. It stays true for 2000 ms after the first back
	 * press.
	 */
	private static boolean isExit = false;

	private void exit() {

		// Example: a press at 0 ms shows the toast and posts message 1 for 2000 ms. A second press
		// at 1500 ms finds isExit true and opens the confirm dialog, while a press at 2500 ms
		// starts over.
		if (!isExit) {
			isExit = true;
			AppUtil.showTst(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f");
			Message msg = new Message();
			msg.what = 1;

			mHandler.sendMessageDelayed(msg, 2000);
		} else {
			MyCustomDialog dialog = new MyCustomDialog(this, "\u63d0\u793a",
					"\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u7a0b\u5e8f\u5417\uff1f",
					new MyCustomDialog.OnCustomDialogListener() {

						@Override
						public void back(boolean suc, String name) {
							if (suc) {
								MainUI.isNoticeHaveNoTraffic = true;
								// On confirm, finishes every activity listed in
								// CLBApp.mActivities, then this one.
								if (CLBApp.mActivities != null
										&& CLBApp.mActivities.size() > 0) {
									for (Activity activity : CLBApp.mActivities) {
										activity.finish();
									}
								}
								MainUI.this.finish();
							}
						}
					});
			dialog.show();
		}
	}

	/**
	 * Created along with the activity, so its Handler uses the looper of the thread that
	 * constructs the activity.
	 */
	HeatBeat mHeatBeat = new HeatBeat();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A REQUEST_PICK result with OK starts cropping the returned image. A cancelled REQUEST_CROP
		// returns before the checks below run.
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			CLBApp.fp.beginCrop(data.getData());
		} else if (requestCode == Crop.REQUEST_CROP
				&& resultCode == Activity.RESULT_CANCELED) {
			return;
		} else if (requestCode == Crop.REQUEST_CROP) {
			if (resultCode != Activity.RESULT_CANCELED) {
				FragmentPersonCenter.img_avatar.setImageDrawable(null);
			}
			CLBApp.fp.handleCrop(resultCode, data);
		}

		// The capture is written to cmOutputFile. Only RESULT_OK passes it to cropping; a cancel
		// returns early, and other codes only show a toast.
		if (requestCode == CONSULT_DOC_CAMERA) {
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "take photo canceled", Toast.LENGTH_SHORT)
						.show();
				return;
			} else if (resultCode != RESULT_OK) {
				Toast.makeText(this, "take photo failed", Toast.LENGTH_SHORT)
						.show();
			} else {
				CLBApp.fp.beginCrop(Uri.fromFile(cmOutputFile));
			}
		}

		// 111 and 222 must match as both request code and result code. Either pair refreshes the
		// smart tree page and switches the main content back to page 0.
		if (requestCode == 111 && resultCode == 111) {
			if (smartTree != null) {
				smartTree.updateUi();
			}
			getMainMenuFragment().switchPage(0);
		}
		if (requestCode == 222 && resultCode == 222) {
			if (smartTree != null) {
				smartTree.updateUi();
			}
			getMainMenuFragment().switchPage(0);
		}
	}

	// Refreshes the box info every 3 seconds while started
	private class HeatBeat extends Handler implements Runnable {
		/**
		 * Posts itself again after each run, so once started it repeats every 3000 ms until stop
		 * removes the pending callback.
		 */
		@Override
		public void run() {
			if (smartTree != null)
				smartTree.getBoxInfo();
			postDelayed(this, 3 * 1000);
		}

		public void start() {
			// Removing the callback first keeps at most one run queued, even if start is called
			// twice.
			stop();
			postDelayed(this, 3 * 1000);
		}

		public void stop() {
			removeCallbacks(this);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onPause stopped the smart tree's refresh
		if (smartTree != null) {
			smartTree.startHeat();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// start already calls stop, so this stop repeats the same removal. The first refresh comes
		// 3000 ms after onStart.
		mHeatBeat.stop();
		mHeatBeat.start();
	}

	/**
	 * Stores the user's points as a string in CLBApp.userPoints. An empty point value or a failed
	 * request gives "0", while a success without a point key throws JSONException and leaves the
	 * old value.
	 */
	private void getCurrentUserPoint() {
		CLBManager.instance(MainUI.this).getCurrentUserPoint(MainUI.this,
				new JsonCallBack() {

					@Override
					public void onJSONResponse(boolean isSuccess,
							JSONObject response, Throwable e) {
						if (isSuccess) {
							try {
								String temp = response.getString("point");
								if (TextUtils.isEmpty(temp)) {
									CLBApp.userPoints = "0";
								} else {
									CLBApp.userPoints = temp;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						} else {
							CLBApp.userPoints = "0";
						}
					}
				});
	}

	/**
	 * Last SSID that boxReceiver bound successfully. Being static, it survives activity recreation
	 * within the same process.
	 */
	private static String oldICCID = "";

}
