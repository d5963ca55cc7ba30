/*
 * Runs the home page for the current card: it chooses one of three pre-inflated panels (connected
 * to the box, stored main card, nothing), fills it with carrier, alias, remaining traffic and
 * expiry, and may show reminder dialogs. updateUi decides which panel to show and posts a code to
 * mUiHandler, so the display methods run later on the handler's thread. updateUi runs from the
 * constructor, from pull-to-refresh and every two minutes from HeatBeat. Each display method sets
 * state, which the asynchronous checkUsedFlux callback reads to choose where the expiry date goes.
 * Reminders reached through checkUsedFlux are evaluated only once per instance because of the
 * shouldCheck* flags, and checkNew, checkGame and checkUser chain the new-user, special-card and
 * profile-completion prompts.
 */
package com.app.chonglangbao.fragment.subPagers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.activity.FlowDetailActivity;
import com.app.chonglangbao.activity.GuideUseActivity;
import com.app.chonglangbao.activity.MainCardSettingActivity;
import com.app.chonglangbao.activity.MainLoginActivity;
import com.app.chonglangbao.activity.ManualAddCardActivity;
import com.app.chonglangbao.activity.NetStatusActvity2;
import com.app.chonglangbao.activity.ThirdBindActivity;
import com.app.chonglangbao.fragment.MainContentFragment;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.BindCard;
import com.app.chonglangbao.model.Session;
import com.app.chonglangbao.model.User;
import com.app.chonglangbao.ui.CircleProgressView;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.ui.TitleAndValueView;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.DateUtils;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.StringUtil;
import com.tencent.stat.StatService;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class FragmentSmartTree extends BaseTagPage {

	/**
	 * txt_speed ends up holding the carrier name picked in displayConnectedUi; the other two are
	 * filled with signal strength and connected device count by updateSpeedAndSignal.
	 */
	TitleAndValueView txt_speed;
	TitleAndValueView txt_signal_intensity;
	TitleAndValueView txt_device_num;
	CircleProgressView mTrafficView;
	HeaderPanel mHeaderPanel;
	View mNoConnectedView;
	View mConnectedView;
	View mConnected_MainCardView;
	View smartTree;
	/**
	 * Reloaded on every recharge click in the connected panel and searched for the alias of the
	 * current ICCID.
	 */
	private List<BindCard.CardsEntity> cards;
	TextView traffic;
	/**
	 * total is total_flux and flux is the remaining amount (total minus used_flux, clamped at
	 * zero), both from the last successful /v1/cards/used response.
	 */
	public double total, flux;
	private boolean shouldCheckZero = true; // 检测是否0流量和充值
	private boolean shouldCheckEndDate = true;
	private boolean shouldCheckLeftTraffic = true;
	/**
	 * Gates the whole reminder block in checkUsedFlux; it turns false after the first successful
	 * response, so the three reminders are evaluated once per instance.
	 */
	private boolean shouldCheckDialog = true;
	public String end_date = "";
	String[] res;
	/**
	 * Threshold that checkLeftTraffic compares with flux / 1,000,000; the string "0" turns that
	 * reminder off.
	 */
	public String noticeTraffic = "0.0"; // 推送流量提醒
	private String[] resutls;
	/**
	 * Which panel was last shown: 1 connected to the box, 2 main card, 3 nothing, 0 before any
	 * display; checkUsedFlux reads it to decide where the expiry text goes.
	 */
	private int state = 0;

	/**
	 * A Handler built without a Looper binds to the thread constructing this object, so posted
	 * codes run after the current call returns, for example after init finishes even though
	 * HeatBeat.start already requested an update.
	 */
	public Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes: 0 nothing connected, 1 box connected, 2 main card, 20 discovery-tab red
			// point; any other code is ignored.
			switch (msg.what) {
			case 0:
				displayNotConnectedUi();
				break;
			case 2:
				displayConnectedMainCard();
				break;
			case 1:
				displayConnectedUi();
				break;
			case 20:
				updateRedPoint();
				break;
			default:
				break;
			}
		}
	};
	private String ssid;// 获取当前wifiSSID,并将ssid设置到全局变量
	/**
	 * Static, so it holds the pull-to-refresh frame of the most recently initialized instance;
	 * getPtrFrame exposes it to other classes.
	 */
	public static PtrFrameLayout ptrFrame;

	public static PtrFrameLayout getPtrFrame() {
		return ptrFrame;
	}

	public FragmentSmartTree(MainUI context) {
		super(context);
		// Inflated once and reused: initData attaches it to fl_content and switchPage removes it
		// again.
		smartTree = View.inflate(mMainUI, R.layout.fragment_smart_tree, null);
		init();
		Properties prop = new Properties();
		User user = UserManager.getUserManager(mMainUI).getUser();
		try {
			// A null user makes user.id throw inside the try; the empty catch swallows it, so the
			// login event with the id is sent only when a user exists.
			if (String.valueOf(user.id) != null) {
				prop.setProperty("id", String.valueOf(user.id));
				StatService.trackCustomKVEvent(mMainUI, "login", prop);
			}
		} catch (Exception e) {
		}
		// The SSID is persisted first, then updateUi posts the first panel code.
		beforeUpdateUi();
		updateUi();
	}

	@Override
	public void initData() {
		// A view can have only one parent, so smartTree is detached before being added;
		// removeAllViewsInLayout clears every child of that old parent, not only smartTree.
		ViewGroup p = (ViewGroup) smartTree.getParent();
		if (p != null) {
			p.removeAllViewsInLayout();
		}
		fl_content.addView(smartTree);
		super.initData();
	}

	String maincard;

	/**
	 * Must run only once per instance: a ViewStub removes itself from the hierarchy when inflated,
	 * so looking the stubs up a second time returns null.
	 */
	private void init() {
		// 主卡信息
		SharedPreferences preferences = mMainUI.getSharedPreferences(
				"mainssid", Context.MODE_PRIVATE);
		// maincard is read once here and never refreshed, unlike main_ssid, which
		// displayConnectedMainCard and updateWifiInfo reload on each call.
		maincard = preferences.getString("mainssid", "");
		ptrFrame = (PtrFrameLayout) smartTree
				.findViewById(R.id.store_house_ptr_frame);
		// Pull-to-refresh is always allowed and reruns updateUi, which ends the gesture with
		// refreshComplete.
		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				updateUi();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				return true;
			}
		});
		// All three panels are inflated up front; the display methods only switch visibility
		// between them.
		mConnectedView = ((ViewStub) smartTree
				.findViewById(R.id.view_connected)).inflate();
		mNoConnectedView = ((ViewStub) smartTree
				.findViewById(R.id.view_not_connected)).inflate();
		mConnected_MainCardView = ((ViewStub) smartTree
				.findViewById(R.id.view_connected_main)).inflate();

		// 链接状态状态
		txt_speed = (TitleAndValueView) mConnectedView
				.findViewById(R.id.txt_speed);
		txt_signal_intensity = (TitleAndValueView) mConnectedView
				.findViewById(R.id.txt_signal_intensity);
		txt_device_num = (TitleAndValueView) mConnectedView
				.findViewById(R.id.txt_device_num);
		mTrafficView = (CircleProgressView) mConnectedView
				.findViewById(R.id.view_flow_used);

		mHeaderPanel = (HeaderPanel) smartTree.findViewById(R.id.headerPanel);
		// 红点逻辑
		redPoint();
		// Starts the two-minute refresh loop; mHeatBeat is already assigned because field
		// initializers run before the constructor body calls init.
		mHeatBeat.start();
		// 左上角侧边栏
		mHeaderPanel.getLeftView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 菜单项处理
				mMainUI.getSlidingMenu().toggle();
			}
		});
		// 右上角
		mHeaderPanel.setRightText("");
		mHeaderPanel.getRightView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mMainUI, NetStatusActvity2.class);
				mMainUI.startActivity(intent);
			}
		});

		// 未连接时窗口
		net_conn_dialog = new MyCustomDialog(mMainUI, true, "提示",
				"未连接智树网络，为您显示主卡",
				new MyCustomDialog.OnCustomDialogListener() {

					@Override
					public void back(boolean suc, String name) {
					}
				});
		net_conn_dialog.setButtonText("确定", "");
	}

	/**
	 * Swaps the discovery tab's top drawable for rb_discovery_selector_activity; the
	 * relative-drawable setter needs API 17, so on older versions nothing changes.
	 */
	private void updateRedPoint() {
		Drawable drawable = mMainUI.getResources().getDrawable(
				R.drawable.rb_discovery_selector_activity);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mMainUI.getMainMenuFragment();
			MainContentFragment.rb_discovery
					.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
							drawable, null, null);
		}
	}

	/**
	 * Listeners are reassigned on every call, replacing the previous ones; state 3 makes
	 * checkUsedFlux write no expiry date.
	 */
	void displayNotConnectedUi() {
		state = 3;
		if (mConnectedView != null) {
			mConnectedView.setVisibility(View.GONE);
		}
		if (mConnected_MainCardView != null) {
			mConnected_MainCardView.setVisibility(View.GONE);
		}
		mHeaderPanel.setRightIcon(R.mipmap.right_not_conn);
		// 连接按钮
		if (mNoConnectedView != null) {
			mNoConnectedView.findViewById(R.id.btn_manual_query)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mMainUI,
									ManualAddCardActivity.class);
							intent.putExtra("mode", 2);
							// Request code 111 is used for every card-selection and card-setting
							// launch in this class.
							mMainUI.startActivityForResult(intent, 111);
						}

					});
		}
		// 指引使用
		mNoConnectedView.findViewById(R.id.how_to_serch).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mMainUI,
								GuideUseActivity.class);
						mMainUI.startActivity(intent);
						// The host activity is closed rather than kept beneath the guide.
						mMainUI.finish();
					}
				});

		mNoConnectedView.setVisibility(View.VISIBLE);
	}

	void displayConnectedUi() {
		// Set before checkUsedFlux so its callback writes the expiry date into this panel.
		state = 1;
		if (mNoConnectedView != null) {
			mNoConnectedView.setVisibility(View.GONE);
		}
		if (mConnected_MainCardView != null) {
			mConnected_MainCardView.setVisibility(View.GONE);
		}
		mHeaderPanel.setRightIcon(R.mipmap.right_conn);
		String ssid = CLBManager.getSSID(mMainUI);
		CLBManager.instance(mMainUI).getAlias();
		TextView tv_ssid = (TextView) mConnectedView
				.findViewById(R.id.tv_iccid);
		tv_alias_conn = (TextView) mConnectedView.findViewById(R.id.tv_alias);
		// Index 5 of the SSID picks the carrier, so the SSID needs at least six characters: '1'
		// gives China Unicom, '0' or '2' China Mobile, anything else China Telecom.
		char mobile = ssid.charAt(5);
		if ("1".equals(mobile + "")) {
			txt_speed.setValue("中国联通");
		} else if ("0".equals(mobile + "") || "2".equals(mobile + "")) {
			txt_speed.setValue("中国移动");
		} else {
			txt_speed.setValue("中国电信");
		}

		if (mConnectedView != null) {
			mConnectedView.setVisibility(View.VISIBLE);
			mConnectedView.findViewById(R.id.btn_selected)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Proceeds when either the box reports a device ID or init found a
							// stored main card.
							if (!TextUtils.isEmpty(CLBManager.instance(mMainUI)
									.getCurrentDeviceId())
									|| !TextUtils.isEmpty(maincard)) {
								Intent intent = new Intent(mMainUI,
										ManualAddCardActivity.class);
								intent.putExtra("mode", 2);
								mMainUI.startActivityForResult(intent, 111);
							} else {
								AppUtil.showTst(
										mMainUI.getApplicationContext(),
										"未取到卡ID");
							}

						}
					});
			mConnectedView.findViewById(R.id.btn_recharge).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							cards = new HttpClientUtil().initCards(mMainUI);
							String deviceID = CLBManager.instance(mMainUI)
									.getCurrentDeviceId();
							if (TextUtils.isEmpty(deviceID)) {
								// Falls back to the stored main card when the box reports no
								// device ID.
								deviceID = main_ssid;
							}
							// 微信登录时恢复登录状态和会话
							String LastLoginType = mMainUI
									.getSharedPreferences("LastLoginType", Context.MODE_PRIVATE)
									.getString("LastLoginType", "null");
							// After a WeChat login the login flag is set and a Session holding
							// only the saved lastWXSession id is installed, so the isLogin check
							// below passes.
							if ("WX".equals(LastLoginType)) {
								UserManager.getUserManager(mMainUI)
										.setIsLogin(true);
								// 获取当前的wxSession
								String wxSession = AppUtil.getPreferences(
										mMainUI).getString(
										"lastWXSession", "");
								Session session = new Session();
								session.session_id = wxSession;
								UserManager.getUserManager(mMainUI).setSession(
										session);
							}
							if (UserManager.getUserManager(mMainUI).isLogin()) {
								if (TextUtils.isEmpty(CLBManager.instance(
										mMainUI).getCurrentDeviceId())
										&& TextUtils.isEmpty(maincard)) {
									AppUtil.showTst(
											mMainUI.getApplicationContext(),
											"未取到卡ID");
								} else {
									// With no bound cards the plain recharge screen opens;
									// otherwise the label is deviceID plus the alias in brackets,
									// e.g. "A1" with alias "home" gives "A1(home)", and an empty
									// alias falls back to the plain screen.
									if (cards == null || cards.size() == 0) {
										mMainUI.startActivity(AppUtil
												.getRechargeIntent(mMainUI));
									} else {
										String alias = new HttpClientUtil()
												.getAliasByICCID(deviceID,
														cards);
										if (!TextUtils.isEmpty(alias)) {
											mMainUI.startActivity(AppUtil
													.getRechargeIntent(mMainUI,
															deviceID + "("
																	+ alias
																	+ ")"));
										} else {
											mMainUI.startActivity(AppUtil
													.getRechargeIntent(mMainUI));
										}
									}

								}
							} else {
								AppUtil.showTst(mMainUI.getApplicationContext(),
										"请确保已完成登录!");
							}

						}
					});
			// 跳转流量详情
			mConnectedView.findViewById(R.id.view_flow_used).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mMainUI.startActivity(new Intent(mMainUI,
									FlowDetailActivity.class));
						}
					});
			// 卡名字
			mConnectedView.findViewById(R.id.tv_iccid).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mMainUI.startActivityForResult(new Intent(mMainUI,
									MainCardSettingActivity.class), 111);
						}
					});
		}
		WifiManager wifi = (WifiManager) mMainUI
				.getSystemService(Context.WIFI_SERVICE);
		wifi.getConnectionInfo();
		tv_ssid.setText("卡号 " + ssid);
		CircleProgressView circleProgressView = (CircleProgressView) mConnectedView
				.findViewById(R.id.view_flow_used);
		TextView txt_taffic = (TextView) mConnectedView
				.findViewById(R.id.txt_traffic);
		mConnectedView.findViewById(R.id.view_flow_used);

		// Traffic is requested for the box card, then its alias; mode 1 routes the alias into
		// tv_alias_conn.
		checkUsedFlux(circleProgressView, txt_taffic);
		setMainAlias(ssid, mMainUI, 1);
	}

	/*
	 * 显示主卡信息，流量,别名等
	 */
	private void displayConnectedMainCard() {
		state = 2;
		if (mNoConnectedView != null) {
			mNoConnectedView.setVisibility(View.GONE);
		}
		if (mConnectedView != null) {
			mConnectedView.setVisibility(View.GONE);
		}
		 // Reloaded into fields on every call; the click listeners below read main_ssid when
		 // clicked, so they see whatever was last loaded here or in updateWifiInfo.
		 preferences = mMainUI.getSharedPreferences("mainssid",
				Context.MODE_PRIVATE);
		 main_ssid = preferences.getString("mainssid", "");
		 mainssidalias = preferences.getString("mainssidalias", "");
		mHeaderPanel.setRightIcon(R.mipmap.right_not_conn);
		if (mConnected_MainCardView != null) {
			mConnected_MainCardView.setVisibility(View.VISIBLE);

			// mTrafficView is repointed at this panel's ring, while checkUsedFlux gets its target
			// passed in explicitly.
			mTrafficView = (CircleProgressView) mConnected_MainCardView
					.findViewById(R.id.view_flow_used);
			mConnected_MainCardView.findViewById(R.id.btn_recharge)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (UserManager.getUserManager(mMainUI).isLogin()) {
								// Proceeds if either a live SSID or a stored main card exists, but
								// the recharge intent always carries main_ssid.
								if (TextUtils.isEmpty(CLBManager
										.getSSID(mMainUI))
										&& TextUtils.isEmpty(main_ssid)) {
									AppUtil.showTst(
											mMainUI.getApplicationContext(),
											"未取到卡ID");
								} else {
									mMainUI.startActivity(AppUtil
											.getRechargeIntent(mMainUI,
													main_ssid));
								}
							} else {
								AppUtil.showTst(mMainUI.getApplicationContext(),
										"请确保已完成登录!");
							}

						}
					});
			mConnected_MainCardView.findViewById(R.id.btn_selected)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (TextUtils
									.isEmpty(CLBManager.getSSID(mMainUI))
									&& TextUtils.isEmpty(main_ssid)) {
								AppUtil.showTst(
										mMainUI.getApplicationContext(),
										"未取到卡ID");
							} else {
								Intent intent = new Intent(mMainUI,
										ManualAddCardActivity.class);
								intent.putExtra("mode", 2);
								mMainUI.startActivityForResult(intent, 111);
							}

						}
					});
			mConnected_MainCardView.findViewById(R.id.view_flow_used)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mMainUI.startActivity(new Intent(mMainUI,
									FlowDetailActivity.class));
						}
					});
		}
		TextView tv_iccid = (TextView) mConnected_MainCardView
				.findViewById(R.id.tv_iccid);
		tv_alias_main = (TextView) mConnected_MainCardView
				.findViewById(R.id.tv_alias);
		tv_iccid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainUI.startActivityForResult(new Intent(mMainUI,
						MainCardSettingActivity.class), 111);

			}
		});
		// 填入别名
		if (!TextUtils.isEmpty(main_ssid)) {
			tv_iccid.setText("卡号 " + main_ssid);
			setMainAlias(main_ssid, mMainUI, 2);
		} else {
			tv_iccid.setText(CLBManager.getSSID(mMainUI));
		}

		// 判断网络信息，若没有网络则不显示流量信息，否则显示流量并检测是否弹窗
		ConnectivityManager con = (ConnectivityManager) mMainUI
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnectedOrConnecting();
		NetworkInfo mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // none on a Wi-Fi-only device
		boolean internet = mobile != null && mobile.isConnectedOrConnecting();
		// Traffic is queried only with some Wi-Fi or mobile connection, and the notice dialog
		// appears on the first such call only.
		if (wifi || internet) {
			if (net_conn_dialog != null && !net_conn_dialog.isShowing()
					&& shouldDialog) {
				net_conn_dialog.show();
				shouldDialog = false;
			}
			CircleProgressView circleProgressView = (CircleProgressView) mConnected_MainCardView
					.findViewById(R.id.view_flow_used);
			TextView txt_taffic = (TextView) mConnected_MainCardView
					.findViewById(R.id.txt_traffic);
			mConnected_MainCardView.findViewById(R.id.view_flow_used);
			checkUsedFlux(circleProgressView, txt_taffic);
		}
	}

	TextView tv_alias_conn;
	TextView tv_alias_main;

	/**
	 * Looks up the alias only when HttpClientUtil has a token; mType 1 writes to the connected
	 * panel, 2 to the main card panel, and a response without "alias" throws a JSONException that
	 * is printed and ignored.
	 */
	private void setMainAlias(String iccid, Context ctx,final int mType) {
		final String token = HttpClientUtil.getToken();
		if (token != null) {
			CLBManager.instance(mMainUI).getAliasByIccid(ctx, iccid,
					new JsonCallBack() {

						@Override
						public void onJSONResponse(boolean success,
								JSONObject response, Throwable throwable) {
							if (success) {
								try {
									String alias = response.getString("alias");
									if(mType==1){
										tv_alias_conn.setText(alias);

									}else if(mType==2){
										tv_alias_main.setText(alias);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					});
		}

	}

	/**
	 * The box query runs on an AsyncTask worker thread; onPostExecute then runs on the UI thread
	 * and refreshes the stats through updateWifiInfo only if CLBManager reports a box connection.
	 */
	public void getBoxInfo() {
		AsyncTask<Integer, String, String> task = new AsyncTask<Integer, String, String>() {

			@Override
			protected String doInBackground(Integer... params) {
				CLBManager.instance(mMainUI).getBoxInfo();
				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				if (CLBManager.instance(mMainUI).isConnectBox()) {
					updateWifiInfo();
				}
			}
		};
		task.execute(1);
	}

	// 刷新界面
	public void updateUi() {
		updateWifiInfo();
		final SharedPreferences preferences = mMainUI.getSharedPreferences(
				"mainssid", Context.MODE_PRIVATE);
		String main_ssid = preferences.getString("mainssid", "");
		if (!CLBManager.instance(mMainUI).isConnectBox()
				&& TextUtils.isEmpty(main_ssid)) {
			mUiHandler.sendEmptyMessage(0);
		} else {
			if (CLBManager.instance(mMainUI).isConnectBox()) {
				String temp_ssid = CLBManager.instance(mMainUI)
						.getCurrentDeviceId();
				if (temp_ssid.equals("null")) {
					mUiHandler.sendEmptyMessage(2);
				} else {
					mUiHandler.sendEmptyMessage(1);
				}
			} else {
				mUiHandler.sendEmptyMessage(2);
			}
		}
		// Ends the pull gesture at once; the traffic request's callback calls refreshComplete
		// again when it returns.
		ptrFrame.refreshComplete();
	}

	public void updateWifiInfo() {
		String deviceId = CLBManager.instance(mMainUI).getCurrentDeviceId();
		preferences = mMainUI.getSharedPreferences(
				"mainssid", Context.MODE_PRIVATE);
		main_ssid = preferences.getString("mainssid", "");
		mMainUI.getSharedPreferences("tempssid", Context.MODE_PRIVATE);
		temp_ssid = preferences.getString("tempssid", "");
		// After this fallback deviceId is empty only when main_ssid is too, e.g. device "" and
		// main card "X" continues with "X".
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = main_ssid;
		
			ptrFrame.refreshComplete();
		}
		if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(main_ssid)) {

		} else {
			ConnectivityManager con = (ConnectivityManager) mMainUI
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.isConnectedOrConnecting();
			NetworkInfo mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // none on a Wi-Fi-only device
			boolean internet = mobile != null && mobile.isConnectedOrConnecting();
			// Without Wi-Fi or mobile connectivity the refresh just ends; otherwise box stats are
			// read.
			if (!(wifi | internet)) {
				ptrFrame.refreshComplete();
			} else {
				updateSpeedAndSignal();
			}
		}
	}

	String temp_ssid;
	String main_ssid;
	SharedPreferences preferences;
	String mainssidalias = "";
	long lastTraffic = 0L;
	long lastTime = 0L;
	/*
	 * 检测卡 流量数据，并且更新显示
	 */
	public void checkUsedFlux(final CircleProgressView circleProgressView,
			final TextView txt_taffic) {
		String deviceId = CLBManager.instance(mMainUI)
				.getCurrentDeviceId();
		// The same fallback as updateWifiInfo: the stored main card is queried when the box
		// reports no device.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = main_ssid;
		}
		HttpClientUtil client = HttpClientUtil.getInstance(mMainUI);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("iccid", deviceId);
		// POSTs {"iccid": deviceId} and handles the JSON reply on the callback.
		String url = HttpRequestManager.getWCURL("/v1/cards/used");
		client.post(url, map, new JsonCallBack() {

			@Override
			public void onJSONResponse(boolean success, JSONObject response,
									   Throwable throwable) {
				if (success) {
					try {
						// optDouble gives NaN for a missing key; flux then becomes NaN, both flux
						// < 0 and total > 0 are false, and the ring keeps its old progress.
						total = response.optDouble("total_flux");
						flux = total - response.optDouble("used_flux");
						// 充值临界截止日期
						end_date = response.optString("end_date");
						// With state 3 no panel receives the expiry text.
						if(state == 1){
							// 显示有效期
							((TextView)mConnectedView.findViewById(R.id.txt_wifi_name)).setText("有效期至"+end_date);
						}else if(state == 2){
							((TextView)mConnected_MainCardView.findViewById(R.id.txt_wifi_name)).setText("有效期至"+end_date);
						}
						// 可能为负数
						if (flux < 0) {
							flux = 0;
						}
						if (total > 0) {
							// total > 0 avoids division by zero; e.g. total 1000 and used 250 give
							// flux 750 and progress 75.
							circleProgressView.setProgress((float) ((flux / total) * 100));
						}
						// The cast drops the fractional part of the remaining amount.
						CLBManager.instance(mMainUI).setLeftTraffic((long) flux);

						// resutls holds the number and the unit; the span covers the last
						// resutls[1].length() characters, so parts "12" and "xy" give "12xy" with
						// "xy" at half size.
						resutls = StringUtil.trafficWithEndPrefix((long) flux);
						SpannableStringBuilder builder = new SpannableStringBuilder(
								resutls[0] + resutls[1]);
						// 单位部分字体大小为原来的0.5f
						builder.setSpan(new RelativeSizeSpan(0.5f),
								builder.length() - resutls[1].length(),
								builder.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						txt_taffic.setText(builder);

						noticeTraffic = CLBManager.getNoticeTraffic(mMainUI);
						if (shouldCheckDialog) {
							// total + "" and flux + "" are never empty, since a double always
							// prints as digits or NaN, so allPresent depends only on end_date and
							// noticeTraffic.
							boolean allPresent = (!TextUtils.isEmpty(total + "")
									&& !TextUtils.isEmpty(flux + "")
									&& !TextUtils.isEmpty(end_date) && !TextUtils
									.isEmpty(noticeTraffic));
							// Checked in the order low traffic, zero traffic, expiry; each can
							// open its own dialog, so one response may stack up to three.
							if (shouldCheckLeftTraffic) {
								if (allPresent) {
									checkLeftTraffic(noticeTraffic, flux);
								}
							}
							if (shouldCheckZero) {
								if (allPresent) {
									checkIsZero(flux);
								}
							}
							if (shouldCheckEndDate) {
								if (allPresent) {
									checkEndDate(end_date);
								}
							}
							// Cleared even when allPresent was false, so a first response missing
							// end_date ends the reminders for this instance.
							shouldCheckDialog = false;
						}
					} catch (Exception e) {
						// Any exception here, including a NumberFormatException from
						// checkLeftTraffic, is printed, and refreshComplete below still runs.
						e.printStackTrace();
					}
					ptrFrame.refreshComplete();
				} else {
					ptrFrame.refreshComplete();
				}
			}
		});
	}

	boolean shouldDialog = true;
	MyCustomDialog net_conn_dialog;

	/**
	 * 日期临界点 提醒
	 */
	public void checkEndDate(final String end_date) {
		// Cleared before the test, so there is one attempt per instance; DateUtils.isDeadLine
		// decides whether the date is near, and saveNoticeTime records when the dialog was shown.
		shouldCheckEndDate = false;
		if (DateUtils.isDeadLine(end_date)) {
			MyCustomDialog dialog = new MyCustomDialog(mMainUI, "提示", "您当前卡将于"
					+ end_date + "到期，剩余不足3天，请及时充值延长有效期...",
					new MyCustomDialog.OnCustomDialogListener() {

						@Override
						public void back(boolean suc, String name) {
							if (suc) {
								mMainUI.startActivity(AppUtil
										.getRechargeIntent(mMainUI));
							}
						}
					});
			CLBManager.saveNoticeTime(mMainUI, new Date().getTime());
			dialog.setButtonText("立即充值", "稍后再说");
			dialog.setTextContentSize(16);
			dialog.show();
		}
	}

	/**
	 * 剩余流量 检测 若有剩余流量提醒，则低于设定流量提示
	 * 
	 */
	public void checkLeftTraffic(String noticeTraffic, double flux) {
		shouldCheckLeftTraffic = false;

		// Only the exact string "0" returns early; the default "0.0" parses to 0.0, which never
		// exceeds a non-negative flux / 1,000,000, so it shows nothing either.
		if (noticeTraffic.equals("0")) {
			return;
		}
		// E.g. noticeTraffic "100" and flux 50,000,000 give 50 < 100, so the dialog shows; a
		// non-numeric threshold throws NumberFormatException.
		if (Double.valueOf(noticeTraffic) > (flux / 1000000)) {
			MyCustomDialog dialog = new MyCustomDialog(mMainUI, "提示", "您当前卡流量剩余"
					+ StringUtil.trafficEndPrefix((long) flux) + "，请及时充值...",
					new MyCustomDialog.OnCustomDialogListener() {

						@Override
						public void back(boolean suc, String name) {
							if (suc) {
								mMainUI.startActivity(AppUtil
										.getRechargeIntent(mMainUI));
							}
						}
					});
			CLBManager.saveNoticeTime(mMainUI, new Date().getTime());

			dialog.setButtonText("立即充值", "稍后再说");
			dialog.setTextContentSize(16);
			dialog.show();
		}
	}

	public void redPoint() {

		SharedPreferences preferences = mMainUI.getSharedPreferences(
				"redPoint", Context.MODE_PRIVATE);
		boolean hasRedPoint = preferences.getBoolean("redPoint", false);

		// Posted rather than called, so the drawable swap runs on the handler after init returns.
		if (hasRedPoint) {

			Message message = new Message();
			message.what = 20;
			mUiHandler.sendMessage(message);
		}

	}

	/**
	 * 流量 0 检测和弹窗
	 * 
	 * @param flux
	 */
	private void checkIsZero(double flux) {
		// shouldCheckZero is cleared only when the dialog shows, but checkUsedFlux reaches this
		// method at most once anyway through shouldCheckDialog.
		if (flux <= 0) {
			MyCustomDialog dialog = new MyCustomDialog(mMainUI, "提示", mMainUI
					.getResources().getString(R.string.no_traffic), new MyCustomDialog.OnCustomDialogListener() {

				@Override
				public void back(boolean suc, String name) {
					if (suc) {
						Intent wifiSettingsIntent = new Intent(
								"android.settings.WIFI_SETTINGS");
						mMainUI.startActivity(wifiSettingsIntent);
					}
				}
			});
			dialog.setButtonText("去设置", "稍后再说");
			// Characters 11 to 14 of the no_traffic string are drawn in red.
			dialog.setTextColorFromLocation(11, 14, Color.RED);
			dialog.setContextGravity(Gravity.LEFT);
			dialog.setTextContentSize(16);
			shouldCheckZero = false;

			dialog.show();
		}
	}

	// 显示连接状态
	public void updateSpeedAndSignal() {
		// Shows the box's device count and lets CLBManager fill the signal view.
		if (mConnectedView != null) {
			txt_device_num.setValue(CLBManager.instance(mMainUI)
					.getConnectedDeviceNum());
			CLBManager clbManager = CLBManager.instance(mMainUI);
			clbManager.getSignalIntensity(txt_signal_intensity);
			// 显示名称
			TextView tv_alias = (TextView) mConnectedView
					.findViewById(R.id.tv_alias);
			// tv_alias is the same view as tv_alias_conn, so an alias written by setMainAlias is
			// kept; the box alias is used only while the text is empty.
			if (TextUtils.isEmpty(tv_alias.getText())) {
				tv_alias.setText(clbManager.getAlias());
			}
		}
	}

	void beforeUpdateUi() {
		CLBManager clBManager = CLBManager.instance(mMainUI);
		ssid = clBManager.getSSID(mMainUI);
		SharedPreferences sp_ssid = mMainUI.getSharedPreferences("SSID", Context.MODE_PRIVATE);
		// commit writes synchronously, so the SSID is stored before the constructor's updateUi
		// runs.
		sp_ssid.edit().putString("ssid", ssid).commit();

	}

	public void checkNew() {
		final UserManager manager = UserManager.getUserManager(mMainUI);
		manager.getUser();
		// A new user first sees the welcome dialog; the special-card and profile checks wait until
		// it is dismissed.
		if (manager.getUser() != null && manager.getUser().is_new) {
			MyCustomDialog dialog = new MyCustomDialog(mMainUI, true,
					"新户优惠", "恭喜您,首次登录获赠100积分",
					new MyCustomDialog.OnCustomDialogListener() {

						@Override
						public void back(boolean suc, String name) {
							// is_new is cleared on the in-memory user, so a later checkNew takes
							// one of the other branches.
							manager.getUser().is_new = false;
							if (CLBManager.instance(mMainUI).isConnectBox()) {
								checkGame(CLBManager.instance(mMainUI)
										.getCurrentDeviceId());
							} else {
								// ssid is the value captured by beforeUpdateUi at construction.
								if (ssid != null
										&& !"".equals(ssid)) {
									checkGame(ssid);
								}
							}
							checkUser();
						}
					});
			dialog.setButtonText("我知道了", "");
			dialog.setTextColorFromLocation(10, 15, Color.RED);
			dialog.show();
		} else if (!CLBManager.instance(mMainUI).isConnectBox()
				&& (ssid == null || ssid.equals(""))) {
			// No box and no saved SSID: only the profile check runs, since there is no card to
			// test.
			checkUser();
		} else {
			checkUser();
			if (!CLBManager.instance(mMainUI).isConnectBox())
				CLBManager.instance(mMainUI).setICCID(ssid);
			checkGame(CLBManager.getSSID(mMainUI));
		}
	}

	// 检测是否为特惠卡
	void checkGame(final String iccid) {
		CLBManager.checkIsSpecialCard(mMainUI, iccid, new JsonCallBack() {

			@Override
			public void onJSONResponse(boolean success, JSONObject response,
					Throwable throwable) {
				if (success) {
					// A missing "special" key counts as false, so no dialog.
					if (response.optBoolean("special", false)) {
						MyCustomDialog dialog = new MyCustomDialog(mMainUI,
								"超值优惠", mMainUI.getResources().getString(
										R.string.new_action),
								new MyCustomDialog.OnCustomDialogListener() {

									@Override
									public void back(boolean suc, String name) {
										if (suc) {
											mMainUI.startActivity(AppUtil
													.getRechargeIntent(mMainUI,
															iccid));
										}
									}
								});
						dialog.setButtonText("立即充值", "稍后再说");
						dialog.setTextContext(mMainUI.getResources().getString(
								R.string.new_action));
						// Characters 5 to 12 of the new_action text are drawn in red.
						dialog.setTextColorFromLocation(5, 12, Color.RED);
						dialog.setContextGravity(Gravity.LEFT);
						dialog.setTextContentSize(16);
						dialog.show();
					}
				}

			}
		});
	}

	@Override
	public void switchPage(int position) {
		super.switchPage(position);
		// Removes the page's views; initData adds smartTree back when the page is shown again.
		fl_content.removeAllViews();
	}

	public void checkUser() {
		User user = UserManager.getUserManager(mMainUI).getUser();

		// 未登录状态 user==null
		if (user == null) {
			// With no user yet, it retries every second on the UI thread, with no limit, until a
			// user appears.
			new Thread() {
				@Override
				public void run() {
					// 若为空则睡眠一秒，再调用本身，直到不为空在判断！
					super.run();
					SystemClock.sleep(1000);
					mMainUI.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkUser();
						}
					});
				}
			}.start();
			return;
		} else if (TextUtils.isEmpty(user.mobile)) {// 检测用户手机号码，登录可能用用户名登陆，跳转绑定页面
			// Suppresses the zero-traffic dialog so it does not stack on the profile dialog if the
			// first traffic response has not arrived yet.
			shouldCheckZero = false;
			try {
				MyCustomDialog dialog = new MyCustomDialog(true, mMainUI,
						"提示", "检测到您未完善用户信息，点击确认去完善..",
						new MyCustomDialog.OnCustomDialogListener() {

							@Override
							public void back(boolean suc, String name) {
								// Either choice leaves this page by finishing MainUI, opening the
								// bind screen on confirm and the login screen otherwise.
								if (suc) {
									mMainUI.startActivity(new Intent(mMainUI,
											ThirdBindActivity.class));
									mMainUI.finish();
								} else {
									mMainUI.startActivity(new Intent(mMainUI,
											MainLoginActivity.class));
									mMainUI.finish();
								}
							}
						});
				dialog.show();
			} catch (Exception e) {
			}
		} else {
			// With a mobile number present the zero-traffic check is allowed again.
			shouldCheckZero = true;
		}
	}

	/**
	 * A Handler on the constructing thread that posts itself: each run refreshes the page and
	 * schedules the next run 120000 ms (two minutes) later.
	 */
	private class HeatBeat extends Handler implements Runnable {
		@Override
		public void run() {
			updateUi();
			postDelayed(this, 120000L);
		}

		public void start() {
			// Pending runs are removed first, so calling start repeatedly keeps a single refresh
			// chain.
			stop();
			updateUi();
			postDelayed(this, 120000L);
		}

		public void stop() {
			removeCallbacks(this);
		}
	}

	public void startHeat() {
		mHeatBeat.start();
	}

	public void stopHeat() {
		// stopHeat guards against a null mHeatBeat before stopping.
		if (mHeatBeat != null) {
			mHeatBeat.stop();
		}
	}

	int[] drawableRes = { R.mipmap.ic_upload, R.mipmap.ic_download,
			R.mipmap.ic_action };
	HeatBeat mHeatBeat = new HeatBeat();

}
