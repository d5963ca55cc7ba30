/*
 * Shows details for the cards passed in the card_list extra, taking each entry's text before the
 * first "(" as its ICCID. For a single card it fetches usage from /v1/cards/used and animates a
 * progress bar through handler messages. A switch marks the first card as the main card, stored
 * under "mainssid" in shared preferences. The recharge button opens RechargeH5Activity, while the
 * header's left view and Back open MainUI. onCreate also finishes every activity listed in
 * CLBApp.mActivities and leaves this one as the only entry.
 */
package com.app.chonglangbao.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.inter.GetCardsCallBack;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.BindCard;
import com.app.chonglangbao.model.Session;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.ui.materialanimatedswitch.MaterialAnimatedSwitch;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class GuideCardDetailActivity extends HeaderPanelActivity implements
		View.OnClickListener,  GetCardsCallBack {

	/**
	 * Key for both the incoming card list and the list handed to RechargeH5Activity.
	 */
	public final static String EXT_CARDLIST = "card_list";

	SharedPreferences preferences;

	String iccid;

	String alias;

	String mainssid;

	HeaderPanel mHeaderPanel;

	MaterialAnimatedSwitch switch_main_card;

	boolean isChecked;

	TextView tv_iccid;

	/**
	 * Static and only appended to, so aliases from dataChange pile up across calls and instances.
	 */
	static StringBuffer dataChangedAlias = new StringBuffer();

	Button btn_recharge;

	List<BindCard.CardsEntity> cards;
	private ProgressBar rechargeProgress;
	private String end_date;
	private double flux;
	private double total;
	private TextView msg;
	private float total_target;
	private String requestList;
	public final static int GET_DATA=1;
	GuideCardDetailActivity listener;

	public final static int SHOW = 2;
	/**
	 * Dispatches on arg1, not what: 20 runs initUI after the first layout pass, GET_DATA parses
	 * the usage reply and SHOW advances the animation by one step.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 20:// 初始化UI
				initUI();
				break;
			case GET_DATA:
				JSONObject obj = (JSONObject) msg.obj;
				total = obj.optDouble("total_flux");
				// Remaining traffic is total minus used, clamped at zero: total 1000 and used 1200
				// gives -200, which becomes 0.
				flux = total - obj.optDouble("used_flux");
				if (flux < 0) {
					flux = 0;
				}
				end_date = obj.optString("end_date");

				// Remaining share as a percentage: 250 left of 1000 gives 25.0, the point where
				// the animation stops climbing.
				total_target = (float) (flux / total * 100);
				rechargeProgress.setMax(100);
				setTrafficProgress(0);

				Dialog dialog = null;
				try {
					dialog = createLoadingDialog("正在加载数据");
					dialog.show();
				} catch (Exception e) {
				}
				// The ICCID lookup runs only when the first entry has no "(" part.
				if(1 >= cardList.get(0).split("[(]").length){
					utils.initCardsAndGetICCID(GuideCardDetailActivity.this, cardList.get(0));
				}

				dialog.dismiss();
				break;
			case SHOW:
				float progress=(Float) msg.obj;
				rechargeProgress.setProgress((int) (progress));

				// Shows the amount matching the current percentage: total 1000 at step 10 gives
				// 100, which setTrafficText caps at the remaining flux.
				setTrafficText(total / 100 * progress);

				setTrafficProgress(progress);
				break;

			default:
				break;
			}
		}

	};
	private static ArrayList<String> cardList;
	HttpClientUtil utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_detail);
		preferences = getSharedPreferences("mainssid", MODE_PRIVATE);
		mainssid = preferences.getString("mainssid", "");

		if (!getIntent().hasExtra(EXT_CARDLIST)) {
			finish();
			return;
		}
		cardList = getIntent().getStringArrayListExtra(EXT_CARDLIST);
		String[] split = cardList.get(0).split("[(]");
		iccid = split[0].trim();
		if (split.length > 1) {
			alias = split[1].trim();
		}

		utils = new HttpClientUtil();
		listener = this;
		utils.setFListener(listener);
		initView();
		initData();
		clearPast();
	}

	private void clearPast() {
		// Each tracked activity is finished, then the list is replaced so it holds only this one.
		if (CLBApp.mActivities.size() > 0) {
			for (int i = 0; i < CLBApp.mActivities.size(); i++) {
				Activity activity = CLBApp.mActivities.get(i);
				 activity.finish();
			}
		}
		CLBApp.mActivities = new LinkedList<Activity>();
		CLBApp.mActivities.add(this);	
	}

	private void initView() {
		mHeaderPanel = (HeaderPanel) findViewById(R.id.headerPanel);
		switch_main_card = (MaterialAnimatedSwitch) findViewById(R.id.switch_main_card);
		tv_iccid = (TextView) findViewById(R.id.iccid);
		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		msg = (TextView) findViewById(R.id.msg);
		btn_recharge.setOnClickListener(this);
		tv_iccid.setText("卡号  " + iccid);
		mHeaderPanel.getLeftView().setOnClickListener(this);
		// The listener removes itself after the first layout, so initUI runs once, once the switch
		// has been laid out.
		switch_main_card.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Message message = new Message();
						message.arg1 = 20;
						handler.sendMessage(message);
						switch_main_card.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
	}
	
	private void requestTraffic(){
		// The bar is looked up only on this single-card path, which is also the only path that
		// posts GET_DATA and SHOW.
		rechargeProgress = (ProgressBar) findViewById(R.id.pb);
		HttpClientUtil client = HttpClientUtil.getInstance(this);
		String wcURL = HttpRequestManager.getWCURL("/v1/cards/used");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("iccid", cardList.get(0).split("[(]")[0]);
		client.post(wcURL, map, new JsonCallBack() {
			
			@Override
			public void onJSONResponse(boolean isSuccess, JSONObject data,
					Throwable error) {
				if(isSuccess){
					Message msg = new Message();
					msg.obj = data;
					msg.arg1 = GET_DATA;
					handler.sendMessage(msg);
				}else{
					AppUtil.showTst(getApplicationContext(), "剩余流量获取失败");
				}
			}
		});
		
	}

	/**
	 * Each call moves one step: below the target it adds 1, past it the value is pinned at
	 * target+1. With target 25.5 the steps run 0→1, …, 25→26, and then stay at 26.5. Clearing the
	 * queue first keeps just one SHOW pending, posted 20 ms later.
	 */
	public void setTrafficProgress(float nextProgress) {

		if (nextProgress > total_target) {
			nextProgress = total_target + 1;
		} else if (nextProgress < 0) {
			nextProgress = 0;
		} else {
			nextProgress = nextProgress + 1;
		}
		handler.removeCallbacksAndMessages(null);
		Message msg = new Message();
		msg.arg1 = SHOW;
		msg.obj = nextProgress;
		handler.sendMessageDelayed(msg, 20);
	}
	
	private void setTrafficText(double trafficNum){
		// Values past flux are capped, and trafficEndPrefix gets a long, so fractions are dropped.
		String resutls = StringUtil.trafficEndPrefix((long) (trafficNum > flux?flux:trafficNum));
		String totalText=StringUtil.trafficEndPrefix((long) total);
		msg.setText("全国流量 "+resutls+"/"+totalText+" (有效期至"+end_date+")");
	}


	private void initData() {
		
			// Joins the ICCIDs with commas: ["A(x)", "B"] gives "A,B".
			for (int i = 0; i < cardList.size(); i++) {
				if (i == 0) {
					requestList = cardList.get(i).split("[(]")[0];
				} else {
					requestList = requestList + ","
							+ cardList.get(i).split("[(]")[0];
				}
			}
			// The traffic panel and its request appear only when exactly one card was passed.
			if(cardList.size()==1){
				findViewById(R.id.rl_traffic_detail).setVisibility(View.VISIBLE);
				requestTraffic();
			}
		
	}

	/**
	 * A null argument is replaced by CLBManager's current device id; an empty string is stored as
	 * is.
	 */
	private void setMaincard(String mainssid) {
		String s = mainssid;
		if(mainssid==null) {
			CLBManager manager= CLBManager.instance(getApplicationContext());
			s=manager.getCurrentDeviceId();
		}
		preferences.edit().putString("mainssid", s).commit();
		
	}

	@Override
	public void onClick(View v) {

		Intent intent;
		switch (v.getId()) {
		case R.id.btn_recharge:
			HttpClientUtil httpClientUtil = new HttpClientUtil();
			cards = httpClientUtil.initCards(this);
			SharedPreferences preferences = getSharedPreferences(
					"LastLoginType", MODE_PRIVATE);
			String LastLoginType = preferences.getString("LastLoginType",
					"null");
			// After a WX login, the login flag and session are rebuilt from the stored WX session
			// before the login check below.
			if ("WX".equals(LastLoginType)) {
				UserManager.getUserManager(this).setIsLogin(true);
				SharedPreferences wxPreferences = AppUtil
						.getPreferences(this);
				String wxSession = wxPreferences.getString("lastWXSession", "");
				Session session = new Session();
				session.session_id = wxSession;
				UserManager.getUserManager(this).setSession(session);
			}
			if (UserManager.getUserManager(this).isLogin() == true) {
				if (TextUtils.isEmpty(iccid)) {
					AppUtil.showTst(this.getApplicationContext(), "未取到卡ID");
					break;
				}
				ArrayList<String> list;
				// The recharge entry is "iccid(alias)" when an alias is found among the fetched
				// cards, otherwise the bare ICCID.
				if (cards == null || cards.size() == 0) {
					list = new ArrayList<String>();
					list.add(iccid);
				} else {
					list = new ArrayList<String>();
					String alias = new HttpClientUtil().getAliasByICCID(iccid,
							cards);
					if (!TextUtils.isEmpty(alias)) {
						list.add(iccid + "(" + alias + ")");

					} else {
						list.add(iccid);
					}
				}
				gotoRecharge(list);
				break;
			} else {
				AppUtil.showTst(getApplicationContext(), "请确保已完成登录!");
				break;
			}

		// Any other clicked view, in practice the header's left view, opens MainUI without
		// finishing this screen.
		default:
			intent = new Intent(this, MainUI.class);
			startActivity(intent);
			break;
		}
	}

	private void initUI() {

		// With no stored main card, this card becomes main automatically and result 222 is set; in
		// that branch no click listener is attached to the switch.
		if (TextUtils.isEmpty(mainssid)) {
			// 不存在主卡 当前这张卡就是主卡
			switch_main_card.toggle();
			setMaincard(iccid);
			setResult(222);
		} else {
			if (mainssid.equals(iccid)) {
				// 当前卡为主卡
				switch_main_card.toggle();
			}

			switch_main_card.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The stored main card is read again on each click, since the dialog may have
					// changed it since initUI.
					mainssid = preferences.getString("mainssid", "");
					isChecked = switch_main_card.isChecked();
					if (!mainssid.equals(iccid)) {
						if (isChecked) {
							// 切换主卡,提示
							MyCustomDialog dialog = new MyCustomDialog(
									GuideCardDetailActivity.this, "提示", "您已经有主卡:"
											+ mainssid + "，\n是否将:" + iccid
											+ "设置为主卡?",
									new MyCustomDialog.OnCustomDialogListener() {

										@Override
										public void back(boolean result,
												String edit_text) {
											if (result == true) {
												setMaincard(iccid);
												setResult(222);
												if (MainUI.getPersonCenter() != null)
													MainUI.getPersonCenter()
															.setUpdateMainCard();

											} else {
												// On cancel the switch is turned back off, so it
												// again matches the stored main card.
												if (switch_main_card
														.isChecked()) {
													switch_main_card.toggle();
												}

											}
										}
									});
							dialog.setButtonText("确定", "取消");
							dialog.setContextGravity(Gravity.CENTER);
							dialog.setTextContentSize(16);
							if (!mainssid.equals(iccid) && !dialog.isShowing()) {
								dialog.show();
							}
						}
					}
				}
			});
		}
	}

	void gotoRecharge(ArrayList<String> cardList) {
		Intent intent = new Intent(this, RechargeH5Activity.class);
		intent.putExtra(EXT_CARDLIST, cardList);

		// Uses request code 0 and passes the list under the same card_list key.
		startActivityForResult(intent, 0);

	}

	@Override
	public void dataChange(HttpClientUtil source, String alias) {
		dataChangedAlias.append(alias);
		if (!TextUtils.isEmpty(dataChangedAlias)) {
			
		}

	}
	/**
	 * super finishes this activity, and MainUI is then started in its place.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, MainUI.class);
		startActivity(intent);
	}
}
