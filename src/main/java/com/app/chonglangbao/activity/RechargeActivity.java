/*
 * Shows remaining data for the cards passed in the intent, lists data packages to buy, and runs an
 * order-and-pay flow through WeChat or Alipay. onCreate reads the card list, then initData takes
 * one of two paths: with one card it requests /v1/cards/used and animates a progress bar, and with
 * several it requests left traffic per card and fills a list. requestNetFlowPackageList fills the
 * package list separately. Network callbacks post messages to handler, which updates views by
 * msg.arg1. A chosen package plus the recharge button opens the pay panel, and createOrder hands
 * the order to WXPay or aliPay; Alipay results return through mPayHandler.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.inter.GetCardsCallBack;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.LeftTrafficCard;
import com.app.chonglangbao.model.NetFlowPackage;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.StringUtil;
import com.app.chonglangbao.wxapi.WXPay;
import com.com.alipay.sdk.pay.demo.OrderInfo;
import com.google.gson.Gson;
import com.tencent.stat.StatService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card entries are strings whose ICCID is the text before the first "(", with any alias after it;
 * every request strips the alias with split("[(]")[0].
 */
public class RechargeActivity extends HeaderPanelActivity implements GetCardsCallBack {

    /**
     * Intent extra holding the card strings; onCreate calls finish() when it is absent.
     */
    public static final String EXT_CARDLIST = "card_list";
    /**
     * Message.what value that links the Alipay worker thread to mPayHandler.
     */
    private static final int RQF_PAY = 273;
    /**
     * Delay in milliseconds between two progress animation steps.
     */
    private static final int AnimPreTime = 20;
    /**缓存卡号和别名*/
    private static ArrayList<String> cardList;
    /**单卡流量使用数据已获取*/
    public static final int GET_DATA = 1;
    /**进度条动画刷新*/
    public static final int SHOW = 2;
    /**详细套餐使用量*/
    public static final int SHOW_LEFT_TRAFFIC = 3;
    /**
     * Total data of the single card, read from "total_flux" in the GET_DATA response.
     */
    private double total;
    /**
     * Remaining data, total minus "used_flux", clamped at 0.
     */
    private double flux;
    private String end_date;
    /**
     * Percent of data left, where the animation stops; for total 2000 and used 500, flux is 1500
     * and the target is 75.
     */
    private float total_target;
    private ProgressBar rechargeProgress;
    private TextView tvLeftTraffic;
    /**
     * Static, so dataChange and the handler both write the same view.
     */
    private static TextView cardTxt;
    /**
     * Token from the Alipay create response, stored before paying and read by mPayHandler after a
     * successful payment.
     */
    private static String payTocken;

    private ListView lv_traffic_left;
    //handler解析
    Handler handler = new Handler(){
    	@SuppressWarnings("deprecation")
		@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		// Messages are told apart by arg1, not by what.
    		switch(msg.arg1){
				case GET_DATA:  
					JSONObject obj = (JSONObject)msg.obj;
					total = obj.optDouble("total_flux");
					flux = total - obj.optDouble("used_flux");
					
					if(flux < 0){
						flux = 0;
					}
					
					end_date = obj.optString("end_date");
					total_target = (float) ((flux / total) * 100);
					rechargeProgress.setMax(100);
					// Starts the progress animation from 0; each step arrives back here as a SHOW
					// message.
					setTrafficProgress(0);
					cardTxt.setVisibility(View.VISIBLE);
					cardTxt.setSelected(true);
					
					Dialog dialog = null;
					try {
						dialog = createLoadingDialog("正在加载数据");
						dialog.show();
					} catch (Exception e) {
					}
					
					// An entry with no "(" has no alias, so utils is asked to look it up, and the
					// answer comes back through dataChange; an entry such as "123(Home)" splits
					// into two parts and is shown as it stands.
					if(!(1 < cardList.get(0).split("[(]").length)){
						utils.initCardsAndGetICCID(RechargeActivity.this, cardList.get(0));
					}else{
						cardTxt.setText(cardList.get(0));
					}
					
					dialog.dismiss();
					break;
				case SHOW:
					// f is the current percent; the text shows total/100*f, which setTrafficText
					// caps at flux, so the number counts up with the bar.
					float f = (Float) msg.obj;
					rechargeProgress.setProgress((int)f);
					setTrafficText(total/100 * f);
					setTrafficProgress(f);	
	                break;
				case SHOW_LEFT_TRAFFIC:
					// With one card the remaining data goes into cardTxt and the list stays
					// hidden.
					if(cardList.size() == 1){
						leftTraffic = list.get(0);
						left = leftTraffic.total_flux - leftTraffic.used_flux;
						cardTxt.setVisibility(View.VISIBLE);
						cardTxt.setSelected(true);
						lv_traffic_left.setVisibility(View.GONE);
						cardTxt.setText(leftTraffic.iccid + " 剩余流量:" + StringUtil.trafficEndPrefix(left));
						break;
					}
					cardTxt.setVisibility(View.GONE);
					lv_traffic_left.setVisibility(View.VISIBLE);
					// list and cardList are read by the same index, so they must hold the same
					// number of entries.
					for (int i = 0; i < cardList.size(); i++) {
						leftTraffic = list.get(i);
						String iccid = cardList.get(i);
						left = leftTraffic.total_flux - leftTraffic.used_flux;
						if (left < 0)
							left = 0;
						lv_traffic_left.setAdapter(new TrafficLeftAdapter());
						// The list is sized to show every card when there are fewer than 3, and 3
						// rows otherwise.
						if(cardList.size() < 3){
							setListViewHeightBasedOnChildren(lv_traffic_left, cardList.size(), cardList.size());
						}else{
							setListViewHeightBasedOnChildren(lv_traffic_left, cardList.size(), 3);
						}
					}
					break;
    		}
    	}
    };
    
	/**
	 * Static accessor, so the token survives between the worker thread and the handler.
	 */
	public static String getPayTocken() {
		return payTocken;
	}

	public static void setPayTocken(String payTocken) {
		RechargeActivity.payTocken = payTocken;
	}
	
	//定义采取接口数据方式
	HttpClientUtil utils;
	/**
	 * Position of the chosen package, or -1 for none; createOrder reads the package at this
	 * adapter index.
	 */
	private int selectedId = -1;
	RechargeActivity listener;
	/**
	 * Reset in onCreate and then only appended to.
	 */
	static StringBuffer dataChangedAlias;
	@Override
	public void dataChange(HttpClientUtil source, String alias) {
		dataChangedAlias.append(alias);
		if (!TextUtils.isEmpty(dataChangedAlias)) {
			cardTxt.setText(cardList.get(0) + "(" +dataChangedAlias + ")");
		}else{
			cardTxt.setText(cardList.get(0));
		}
	}
     
    /**套餐使用量进度条动画*/
	public void setTrafficProgress(float nextProgress) {
		float progress;
		if(nextProgress > total_target){
			progress = total_target + 1; 
		}else if(nextProgress < 0){
			progress = 0;
		}else{
			progress = nextProgress + 1; 
		}
		// Removes every pending message on handler, not only SHOW ones, so only one animation step
		// is queued at a time.
		handler.removeCallbacksAndMessages(null);
	    Message msg = new Message();//新建Message   
	    msg.arg1 = SHOW;
	    msg.obj = progress;
	    // 将增加值保存到Message对象中   
	    handler.sendMessageDelayed(msg, AnimPreTime);//封装一个Message对象，并发送 
	}
	
	/**套餐使用量进度条上显示文本*/
	private void setTrafficText(double trafficNum) {
		// The cast to long drops the fraction before formatting.
		String resutls = StringUtil.trafficEndPrefix(
                (long) (trafficNum > flux ? flux : trafficNum)
		);
		String end_time = "(有效期至"+end_date+")";
		String showValue = getResources().getString(R.string.left_traffic) + " " + resutls + end_time;
		SpannableString tSS = new SpannableString(showValue);
		tSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_app)), 
				showValue.length() - resutls.length() - end_time.length(), 
				showValue.length() - end_time.length(), 
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		tvLeftTraffic.setText(tSS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// finish() only asks for the activity to close; the lines below still run.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ly_recharge);
		if(!getIntent().hasExtra(EXT_CARDLIST)){
			finish();
		}
	    cardTxt = (TextView) findViewById(R.id.txt_cardNum);
		// cardList and dataChangedAlias must be set before initData and before utils can call
		// dataChange.
		cardList = getIntent().getStringArrayListExtra(EXT_CARDLIST);
		dataChangedAlias = new StringBuffer();
		utils = new HttpClientUtil();
		listener = this;
		utils.setFListener(listener);
		initView();
		initData();
		requestNetFlowPackageList();
	}
	
	private void initView() {
		lv_traffic_left = (ListView) findViewById(R.id.lv_traffic_left);
	}
	
	/**
	 * Joins the bare ICCIDs with commas; ["111(A)", "222"] gives "111,222".
	 */
	private void initData() {// 针对选择的cardlist是否大于1，进行不同的查询流量
		for (int i = 0; i < cardList.size(); i++) {
			if (i == 0) {
				requestList = cardList.get(i).split("[(]")[0];
			} else {
				requestList = requestList + "," + cardList.get(i).split("[(]")[0];
			}
		}
		if (cardList.size() == 1) {
			lv_traffic_left.setVisibility(View.GONE);
			findViewById(R.id.rl_traffic_detail).setVisibility(View.VISIBLE);
			requestTraffic();
		} else { // 验证卡数量大于1
			findViewById(R.id.rl_traffic_detail).setVisibility(View.GONE);
			CLBManager mgr = CLBManager.instance(this);
			// A new list each time, filled from the "cards" array in response order.
			list = new ArrayList<LeftTrafficCard>();
			final Dialog dialog = createLoadingDialog(null);
			dialog.show();
			mgr.getLeftTrafficCard(this, requestList, new JsonCallBack() {
				@Override
				public void onJSONResponse(boolean isSuccess, JSONObject response,
						Throwable error) {
					dialog.dismiss();
					if (isSuccess) {
						JSONObject obj;
						JSONArray arr = response.optJSONArray("cards");
						for (int i = 0; i < arr.length(); i++) {
							try {
								obj = (JSONObject) arr.get(i);
								Gson gson = new Gson();
								LeftTrafficCard card = gson.fromJson(obj.toString(),
										LeftTrafficCard.class);
								list.add(card);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// SHOW_LEFT_TRAFFIC is posted only when at least one card was parsed.
						if ((list.size() != 0)) {
							Message msg = new Message();// 新建Message
							msg.arg1 = SHOW_LEFT_TRAFFIC;
							// 将增加值保存到Message对象中
							handler.sendMessage(msg);
							// 封装一个Message对象，并发送
						}
					} else {
						// fail
						AppUtil.showTst(getApplicationContext(), "获取剩余流量失败...");
						// The second toast shows the server's "message" field.
						AppUtil.showTst(getApplicationContext(), response.optString("message"));
					}
				}
			});
		}
	}
	
	/**
	 * The progress views are found here because only the one-card path uses them, and the GET_DATA
	 * handling writes to them.
	 */
	private void requestTraffic() {
		rechargeProgress = (ProgressBar) findViewById(R.id.pb);
		tvLeftTraffic = (TextView) findViewById(R.id.tv_left_traffic);
		HttpClientUtil client = HttpClientUtil.getInstance(this);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("iccid", cardList.get(0).split("[(]")[0]);
		client.post(HttpRequestManager.getWCURL("/v1/cards/used"), parameters,
				new JsonCallBack() {
					@Override
					public void onJSONResponse(boolean isSuccess,
							JSONObject response, Throwable error) {
						// The response travels in msg.obj to the GET_DATA case.
						if (isSuccess) {
							Message msg = new Message();// 新建Message   
							msg.obj = response;
						    msg.arg1 = GET_DATA;
						    // 将增加值保存到Message对象中   
					    	handler.sendMessage(msg);
						} else {
							// 获取已使用摁流量失败
							AppUtil.showTst(getApplicationContext(), "剩余流量获取失败");
						}
					}
				});
	}
	
	// -----------------------------流量套餐包列表------------------------------
	ListView listView;
	ArrayAdapter<NetFlowPackage> adapter;
	/**
	 * Makes a new adapter and click listener on each call. The package request calls it before
	 * adding items, so adapter is never null when they are added.
	 */
	void updateUi() {
		listView = (ListView) findViewById(R.id.listView);
		// The resource id is 0 because getView inflates its own row layout.
		adapter = new ArrayAdapter<NetFlowPackage>(this, 0) {
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A new row gets a ViewHolder stored as its tag; a recycled row reuses that
				// holder.
				if (convertView == null) {
					convertView = View.inflate(getContext(),
							R.layout.ly_traffic_package_item, null);

					holder = new ViewHolder();
					holder.checkbox = (ImageView) convertView
							.findViewById(R.id.checkbox);
					holder.price = (TextView) convertView
							.findViewById(R.id.txt_price);
					holder.timeLimit = (TextView) convertView
							.findViewById(R.id.txt_date_length);
					holder.netFlowSize = (TextView) convertView
							.findViewById(R.id.txt_size);
					holder.actionInfo = (TextView) convertView
							.findViewById(R.id.tv_action_info);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				NetFlowPackage netFlowPackage = getItem(position);
				// The pattern "￥0" rounds to whole units, so 12.3 shows as "￥12".
				DecimalFormat priceFormat = new DecimalFormat("￥0");
				// A non-null info marks a promotional package: info is put before the price and
				// img_action is shown.
				if(netFlowPackage.info != null){
					holder.price.setText(netFlowPackage.info + priceFormat.format(netFlowPackage.price));
					convertView.findViewById(R.id.img_action).setVisibility(View.VISIBLE);
				}else {
					holder.actionInfo.setVisibility(View.INVISIBLE);
					convertView.findViewById(R.id.img_action).setVisibility(View.INVISIBLE);
					holder.price.setText(priceFormat.format(netFlowPackage.price));
				}
				
				// time is in months; a multiple of 12 shows as years, so 24 gives "2年" and 6 gives
				// "6个月".
				if(netFlowPackage.time % 12 == 0){
					holder.timeLimit.setText(String.format("%d年", netFlowPackage.time/12));
				}else {
					holder.timeLimit.setText(String.format("%d个月", netFlowPackage.time));
				}
				// Amounts below 1 are multiplied by 1000000000 before trafficEndPrefix formats
				// them, and the last character of the result is removed.
				if(netFlowPackage.flux < 1){
					String fluxes = StringUtil.trafficEndPrefix((long)(netFlowPackage.flux * 1000000000));
					fluxes = fluxes.substring(0, fluxes.length() - 1);
					holder.netFlowSize.setText(fluxes);
					holder.netFlowSize.setTextSize(AppUtil.dip2px(getContext(), 8));
				}else{
					// The pattern "0G" rounds to a whole number and adds "G", so 2.0 gives "2G".
					DecimalFormat sizeFormat = new DecimalFormat("0G");
					holder.netFlowSize.setText(sizeFormat.format(netFlowPackage.flux));
					holder.netFlowSize.setTextSize(AppUtil.dip2px(getContext(), 11));
				}
				// The checkbox state comes from selectedId because recycled rows may hold another
				// row's state.
				if(selectedId == position){
					holder.checkbox.setSelected(true);
				}else {
					holder.checkbox.setSelected(false);
				}
				holder.netFlowPackage = netFlowPackage;
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// Tapping the selected row again clears it, and selectedHolder becomes null.
				if (holder == selectedHolder) {
					holder.checkbox.setSelected(!holder.checkbox.isSelected());
					if (!holder.checkbox.isSelected())
						selectedHolder = null;
				} else {
					holder.checkbox.setSelected(true);
					if (selectedHolder != null)
						selectedHolder.checkbox.setSelected(false);
					selectedHolder = holder;
				}
				// The total is the unit price times the number of cards; length marks where the
				// "(price x count)" breakdown begins, and that part is shrunk.
				if(selectedHolder != null){
					NetFlowPackage mPac = adapter.getItem(position);
					final String price = "¥" + mPac.price * cardList.size();
					final int length = price.length();
					final String currentPrice = price + "(" + mPac.price + "x" + cardList.size() + ")";
					((TextView)findViewById(R.id.tv_total)).setText(setTextSize(currentPrice,length));
					selectedId = position;
				}else {
					((TextView)findViewById(R.id.tv_total)).setText("¥0");
					selectedId = -1;
				}
			}
		});
	}
	/**
	 * Shrinks the text from length to the end to 60% of its size.
	 */
	SpannableString setTextSize(String str,int length){
		SpannableString sp = new SpannableString(str);
		sp.setSpan(new RelativeSizeSpan(0.6f), length, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return sp;
	}
	/**
	 * Holder of the row whose checkbox is on; reCharge refuses to go on while it is null.
	 */
	ViewHolder selectedHolder;

	static class ViewHolder {
		ImageView checkbox;
		TextView price;
		TextView netFlowSize;
		TextView timeLimit;
		TextView actionInfo;
		NetFlowPackage netFlowPackage;
	}

	/**
	 * With one card its ICCID is sent, so the server can filter items for that card.
	 */
	void requestNetFlowPackageList() {
		HttpClientUtil client = HttpClientUtil.getInstance(this);
		final Dialog dialog = createLoadingDialog(null);
		HashMap<String, Object> map = new HashMap<String, Object>();
		// With one card its ICCID is sent, without the alias. With several cards no parameters
		// are sent at all.
		if (cardList.size() == 1) {
			map.put("iccid", cardList.get(0).split("[(]")[0]);
		} else {
			map = null;
		}
		dialog.show();
		client.post(HttpRequestManager.getWCURL("/v1/fluxes/items"), map,
				new JsonCallBack() {
					@Override
					public void onJSONResponse(boolean isSuccess,
							JSONObject response, Throwable error) {
						dialog.dismiss();
						if (isSuccess) {
							JSONArray array = response.optJSONArray("items");
							// updateUi runs before the items are added, so each successful
							// response replaces the adapter before filling it.
							updateUi();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.optJSONObject(i);
								// Array slots that are not JSON objects are skipped.
								if (obj != null) {
									Gson gson = new Gson();
									NetFlowPackage netFlowPackage = gson.fromJson(
											obj.toString(), NetFlowPackage.class);
									adapter.add(netFlowPackage);
								}
							}
						} else {
							dialog.dismiss();
							Toast.makeText(RechargeActivity.this, "获取套餐列表失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	
	// ----------------------------------------------------------------------
	public void reCharge(View v) {// 充值
		// Stops here when no package is chosen, so createOrder is only reached with a selection.
		if (selectedHolder == null) {
			Toast.makeText(this, "请选择套餐", Toast.LENGTH_SHORT).show();
			return;
		}
		//添加统计:充值按钮事件
		Properties prop = new Properties();
		// Records a custom button_click event with the stats SDK before opening the pay panel.
		prop.put("name", "iccid_charge");
		StatService.trackCustomKVEvent(this, "button_click", prop);
		choosePay();
	}

	/**
	 * Pay panel inflated from a ViewStub on first use.
	 */
	View payView;

	void choosePay() {
		// A ViewStub replaces itself when inflated, so the panel is inflated once, kept in
		// payView, and given its listeners once.
		if (payView == null) {
			payView = ((ViewStub) findViewById(R.id.pay_view)).inflate();
			// Tapping the panel slides it down by its own height and hides it when the slide ends.
			payView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
							payView.getHeight());
					animation.setDuration(500);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
	
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
	
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The animation is cleared before GONE so that the view actually
							// disappears.
							payView.clearAnimation();
							payView.setVisibility(View.GONE);
						}
					});
					payView.startAnimation(animation);
				}
			});
			// These buttons live inside the inflated panel, so they are only found after
			// inflate().
			findViewById(R.id.btn_wx).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createOrder(WX_PAY);
				}
			});
			findViewById(R.id.btn_alipay).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createOrder(ALI_PAY);
				}
			});
		}
		payView.setVisibility(View.VISIBLE);
		// Slides up from one panel height below into place; fillAfter keeps the end position.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, 
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(500);
		animation.setFillAfter(true);
		payView.startAnimation(animation);
	}
	
	static final int ALI_PAY = 2;
    static final int WX_PAY = 1;
    /**
     * Runs on the main thread and receives the string returned by PayTask.pay from the worker
     * thread.
     */
    private Handler mPayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 支付宝
			if (msg.what == RQF_PAY) {
				String value = (String) msg.obj;
				// Only a result beginning with "resultStatus={9000}" counts as success; a null
				// result, posted when the worker threw, counts as failure.
				if (value != null && value.startsWith("resultStatus={9000}")) {
					// paySucess
					Properties prop = new Properties();
					prop.setProperty("name", "pay_success");
					StatService.trackCustomKVEvent(RechargeActivity.this,
							"ali_pay", prop);
					AppUtil.showTst(getApplicationContext(), "支付成功");
					// On success the stored token is used to fetch the points earned.
					getPointByTocken(RechargeActivity.getPayTocken());
				} else {
					// 失败
					Properties prop = new Properties();
					prop.setProperty("name", "pay_failure");
					StatService.trackCustomKVEvent(RechargeActivity.this,
							"ali_pay", prop);
					AppUtil.showTst(getApplicationContext(), "支付失败");
				}
			}
		}
	};
    
	/**
	 * Sends the order ids to /v1/pay/alipay/create, then calls PayTask.pay on a new thread because
	 * it blocks until the user finishes.
	 */
	private void aliPay(final OrderInfo orderInfo) {
        HttpClientUtil client = HttpClientUtil.getInstance(this);
        HashMap<String, Object> parameters = new HashMap<String, Object>();

        final Dialog progressDialog = createLoadingDialog("拉起支付界面中...");
        progressDialog.show();
        parameters.put("order_id", orderInfo.mOrderId);
        client.post(HttpRequestManager.getWCURL("/v1/pay/alipay/create"), parameters, new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean isSuccess, final JSONObject response, Throwable error) {
            	progressDialog.dismiss();
                if (isSuccess) {
                	new Thread(new Runnable() {
						@Override
						public void run() {
							// 构造PayTask 对象
							PayTask alipay = new PayTask(RechargeActivity.this);
							// 调用支付接口
							String result = null;
							try {
								String info = response.getString("pay_info");
								// The token is stored before pay so that mPayHandler can read it
								// once the result arrives.
								setPayTocken(response.getString("token"));
								result = alipay.pay(info);
							} catch (Exception e) {}
							
							Message msg = new Message();
							msg.what = RQF_PAY;
							msg.obj = result;
							mPayHandler.sendMessage(msg);
						}
					}).start();
                } else {
                    AppUtil.showTst(getApplicationContext(), "支付信息错误");
                }
            }
        });
    }
	
	/**
	 * Builds ",111,222" from the cards and removes the leading comma, giving "111,222", which is
	 * sent together with the chosen package id.
	 */
	private void createOrder(final int pay) {
		HttpClientUtil client = HttpClientUtil.getInstance(this);
		final Dialog dialog = createLoadingDialog("生成支付订单中...");
		dialog.show();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// selectedId must be a valid adapter position here; reCharge's check on selectedHolder
		// guards this call.
		final NetFlowPackage netFlowPackage = adapter.getItem(selectedId);
		map.put("item_id", netFlowPackage.id);
		String iccids = "";
		for (String card : cardList) {
			iccids += "," + card.split("[(]")[0];
		}
		iccids = iccids.substring(1, iccids.length());
		map.put("iccid", iccids);
		client.post(HttpRequestManager.getWCURL("/v1/fluxes/orders/create"), map,
				new JsonCallBack() {
					@Override
					public void onJSONResponse(boolean isSuccess,
							JSONObject response, Throwable error) {
						dialog.dismiss();
						if (isSuccess) {
							try {
								OrderInfo orderInfo = new OrderInfo();
								JSONArray orderArray = response.optJSONArray("orders");
								// The amount to pay is the unit price times the number of orders
								// returned, one per card.
								orderInfo.price = netFlowPackage.price * orderArray.length();
								orderInfo.desc = netFlowPackage.package_name;
								// Adds each order id and a comma to mOrderId, then cuts off the
								// final comma.
								for (int i = 0; i < orderArray.length(); i++) {
									orderInfo.mOrderId += orderArray.optJSONObject(i)
											.optString("id") + ",";
								}
								orderInfo.mOrderId = orderInfo.mOrderId.substring(0,
										orderInfo.mOrderId.length() - 1);
								if (pay == WX_PAY) {
									WXPay.create(RechargeActivity.this).pay(orderInfo);
								} else {
									aliPay(orderInfo);
								}
								// After the payment hand-off the panel is hidden at once, without
								// the slide.
								payView.clearAnimation();
								payView.setVisibility(View.GONE);
							} catch (Exception e) {
								AppUtil.showTst(getApplicationContext(), "支付失败");
							}
						} else {
							Toast.makeText(getApplicationContext(), "生成订单失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	
	/**
	 * On success, passes the earned and total points to RechargeOkActivity and finishes. On
	 * failure, passes "未知" for both and leaves this activity open.
	 */
	private void getPointByTocken(String payTocken) {
		CLBManager mgr = CLBManager.instance(this);
		mgr.getPointByTocken(this, payTocken, new JsonCallBack() {
			@Override
			public void onJSONResponse(boolean isSuccess, JSONObject response,
					Throwable error) {
				if (isSuccess) {
					try {
						String point = response.getString("point");
						String total_point = response.getString("total_point");
						startActivity(new Intent(RechargeActivity.this, RechargeOkActivity.class)
				        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("notifyUpdate", false)
	                    .putExtra("point", point)
	                    .putExtra("total_point", total_point)
	                    ); 
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					startActivity(new Intent(RechargeActivity.this, RechargeOkActivity.class)
			        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra("notifyUpdate", false)
                    .putExtra("point", "未知")
                    .putExtra("total_point", "未知")
                    ); 
				}
			}
		});
	}
	
	/**
	 * Builds every row with no convertView, measures it with unspecified sizes, sums the heights,
	 * and sets the height from their average.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView, int itemCount, int visibleRows) {  
       ListAdapter listAdapter = listView.getAdapter();    
       if (listAdapter == null) { 
           return; 
       }     
       int totalHeight = 0;    
       for (int i = 0, len = listAdapter.getCount(); i < len; i++) {  //listAdapter.getCount()返回数据项的数目
           View listItem = listAdapter.getView(i, null, listView);  
           listItem.measure(0, 0);  //计算子项View 的宽高
           totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
       }   
       ViewGroup.LayoutParams params = listView.getLayoutParams();  
       // The row heights are averaged and then multiplied by the rows to show. For example, 5 rows
       // totalling 500 px with visibleRows 3 give 300. The division is integer division.
       params.height = (totalHeight / itemCount) * visibleRows;  
       ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
       listView.setLayoutParams(params); 
	}
	
	/**
	 * Per-card data for the multi-card path, in the same order as cardList.
	 */
	private ArrayList<LeftTrafficCard> list;
	/**
	 * Shared scratch values that both the handler and TrafficLeftAdapter overwrite on each row.
	 */
	long left;
	LeftTrafficCard leftTraffic;
	/**
	 * Comma-joined bare ICCIDs built by initData.
	 */
	private String requestList;
	ArrayList<TrafficCardManagerActivity.CardItem> listCardItem;
	
	class TrafficLeftViewHolder{
		TextView tv;
	}
	
	/**
	 * Makes one row per card. The label comes from cardList and the data from list at the same
	 * position; getItem and getItemId carry no data.
	 */
	class TrafficLeftAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cardList.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TrafficLeftViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(RechargeActivity.this, R.layout.item_traffic_left, null);
				holder = new TrafficLeftViewHolder();
				convertView.setTag(holder);
			}else {
				holder = (TrafficLeftViewHolder) convertView.getTag();
			}
				leftTraffic = list.get(position);
				left = leftTraffic.total_flux - leftTraffic.used_flux;
				// The TextView is looked up again on each bind, so the holder only saves a tag
				// object.
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				holder.tv.setText(cardList.get(position) + " 剩余流量:" + StringUtil.trafficEndPrefix(left));
				holder.tv.setSelected(true);
			return convertView;
		}
	}
	
	/**
	 * Back finishes the activity and returns false; other keys use the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	finish();
            return false;
        }else{
            return super.onKeyDown(keyCode, event);
        }
	}
}
