/*
 * Lets the user pick which traffic card is the main card. After a first request to /v1/cards/used
 * finishes, whether or not it succeeds, the handler's message 3 rebuilds the list and pages
 * through /v1/cards/users ten cards at a time, storing each ICCID in Realm. listCardItem always
 * starts with a ScanType title row, then the connected device's card when a box is connected, then
 * the server's cards, and the adapter keeps its own copy of it through setList. A tap records
 * setID and setAlias, and confirming writes them to the mainssid preferences and returns result
 * 111.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.TrafficCard;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.ui.WaterDropListView;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.LayoutUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainCardSettingActivity extends HeaderPanelActivity implements WaterDropListView.IWaterDropListViewListener {
	private TextView tv_cancel,tv_ok;
	private RelativeLayout mRelativeLayout;
	WaterDropListView listView;
	MyArrayAdapter adapter;
	String currentDeviceId,currentDeviceAlias;
	String sp_MainCard,current_MainCard,setID;
	String setAlias;
	private Dialog dialog;

	/**
	 * Created on the main thread, so messages posted from the delay thread are handled on the UI
	 * thread. Messages 1 and 2 end the pull gestures; message 3 rebuilds the list from scratch and
	 * requests the first page.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					listView.stopRefresh();// 停止下拉刷新
				break;
				case 2:
					listView.stopLoadMore();// 停止上拉加载
				break;
				case 3:

					clearAdapter();
					getBindList();
					break;
			}
		}

	};

	/**
	 * Lets onResume skip the first resume, because initFirst in onCreate already leads to the
	 * first load.
	 */
	private boolean isFrist=true;// 是否首次加载

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_card_setting);

		// A saved main card wins; without one, setID falls back to tempssid. For example, an empty
		// mainssid and a tempssid of "A" give setID "A". getView shows the row whose name equals
		// setID as checked.
		sp_MainCard = getSharedPreferences("mainssid",MODE_PRIVATE).getString("mainssid","");
		current_MainCard = getSharedPreferences("tempssid",MODE_PRIVATE).getString("tempssid", "");
		if(TextUtils.isEmpty(sp_MainCard)){
			setID = current_MainCard;
		}else{
			setID = sp_MainCard;
		}

		// Its reply reaches the handler, which runs on the main thread only after onCreate
		// returns, so listView and adapter exist by then.
		initFirst();

		mRelativeLayout = ((RelativeLayout) findViewById(R.id.rl_no_order));

		listView = (WaterDropListView) findViewById(R.id.listView);
		listView.setPullLoadEnable(true);
		listView.setWaterDropListViewListener(this);

		tv_cancel = (TextView) findViewById(R.id.tv_cancel);//取消
		tv_ok = (TextView) findViewById(R.id.tv_ok);//确定

		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A size of 1 means only the title row is present, so there is no card to choose
				// and the screen closes without asking.
				if(listCardItem.size()<=1){
					finish();
					return;
				}

				// The prompt names setID, plus setAlias when it is not empty.
				if(TextUtils.isEmpty(setAlias)){
					spanned = Html.fromHtml("<font>是否将:</font><br>" + setID
							+ "<br>设置为主卡？<br><br><font color='#cc000000'><small><b>未连接智树网络时将在主页显示该卡信息</b><small></font>");
				}else{
					spanned = Html.fromHtml("<font>是否将:</font><br>" + setID + "<br>" +
							setAlias + "<br>设置为主卡？<br><br><font color='#cc000000'><small><b>未连接智树网络时将在主页显示该卡信息</b><small></font>");
				}

				MyCustomDialog dialog = new MyCustomDialog(MainCardSettingActivity.this, "更换主卡", spanned,
						new MyCustomDialog.OnCustomDialogListener() {
							@Override
							public void back(boolean suc,String name) {
								if(suc){
									// Each put uses its own editor with a synchronous commit, so
									// the id is saved before the alias.
									SharedPreferences mSP = getSharedPreferences("mainssid",MODE_PRIVATE);
									mSP.edit().putString("mainssid", setID).commit();//返回时改变主卡号
									mSP.edit().putString("mainssidalias",setAlias).commit();//改变别名

									AppUtil.showTst(getApplicationContext(),"设置主卡成功");

									setResult(111);//置标志位，返回时刷新主界面
									MainUI.getPersonCenter().setUpdateMainCard();
									finish();
								}
							}
						});

				dialog.setButtonText("是","否");
				dialog.show();
			}
		});

		// adapter is still null here, so this only builds the title row and the connected card,
		// which the adapter constructor below receives.
		clearAdapter();

		// The loading dialog stays up until the callback in getBindList dismisses it.
		dialog = createLoadingDialog(null);
		dialog.show();
		adapter = new MyArrayAdapter(MainCardSettingActivity.this, 0, listCardItem);
		listView.setAdapter(adapter);
		listView.setChoiceMode(WaterDropListView.CHOICE_MODE_SINGLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's positions are one past the listCardItem indices, so position 1 is the
				// title row at index 0, which is ignored because it is a ScanType.
				CardItem cardItem = listCardItem.get(position - 1);
				if (!(cardItem instanceof ScanType)){
					setID = cardItem.name;
					setAlias = cardItem.alias;
					// checkedFlags is only created once card data has been parsed
					if (checkedFlags != null) {
						// Keeps exactly one flag set. Tapping position 3 sets checkedFlags[2] to 1
						// and every other flag to 0, and getView reads the flags by adapter index.
						for(int i=0;i<checkedFlags.length;i++){
							if(i==(position-1)){
								checkedFlags[(position-1)] = 1;
							}else{
								checkedFlags[i]=0;
							}
						}
					}

					//通知控件数据改变
					adapter.notifyDataSetChanged();
				}
			}
		});

		currentDeviceId = CLBManager.instance(MainCardSettingActivity.this).getCurrentDeviceId();
		currentDeviceAlias = CLBManager.instance(MainCardSettingActivity.this).getAlias();
		CLBApp.mActivities.add(this);
	}

	String end_date_first;
	/**
	 * Sends the current device's ICCID to /v1/cards/used, or the SSID when no device id is known.
	 * Either outcome posts message 3, so the card list loads only after this reply; end_date is
	 * kept only on success.
	 */
	private void initFirst() {
		HttpClientUtil httpClientUtil = HttpClientUtil.getInstance(getApplicationContext());
		String iccid = CLBManager.instance(MainCardSettingActivity.this).getCurrentDeviceId();

		if (TextUtils.isEmpty(iccid)) {
			iccid = CLBManager.instance(MainCardSettingActivity.this).getSSID(MainCardSettingActivity.this);
		}

		HashMap<String, Object> param = new HashMap<>();
		param.put("iccid", iccid);
		httpClientUtil.post(HttpRequestManager.getWCURL("/v1/cards/used"),
				param, new JsonCallBack() {

					@Override
					public void onJSONResponse(boolean suc, JSONObject response,
											   Throwable error) {
						if (suc) {

							end_date_first = response.optString("end_date");
							Message message = new Message();
							message.what = 3;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = 3;
							handler.sendMessage(message);
						}
					}
				});
	}

	/**
	 * OFFSET counts cards, not pages, and moves in steps of 10 to match limit, so the third page
	 * uses offset 20.
	 */
	private int OFFSET = 0; // 下啦刷新页数偏移量
	private int limit = 10;// 每页请求的数据条数

	@Override
	public void onRefresh() {
		// getBindList replaces the list instead of appending when OFFSET is 0 and the reply has
		// cards.
		OFFSET = 0;
		getBindList();
	}

	@Override
	public void onLoadMore() {
		OFFSET += 10;
		getBindList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Later resumes reset paging and rebuild the list from the first page.
		if(!isFrist){
			OFFSET=0;
			clearAdapter();
			getBindList();
		}else{
			isFrist=false;
		}
	}

	/**
	 * Requests one page at OFFSET and limit. A non-empty page is appended after the rows already
	 * in listCardItem, or replaces them when OFFSET is 0; an empty page turns load-more off. A
	 * failed request swaps in the error page and also turns load-more off. On success, a one-shot
	 * thread waits two seconds and then posts messages 2 and 1 to end the load-more and refresh
	 * animations.
	 */
	void getBindList() {
		HttpClientUtil httpClientUtil = HttpClientUtil.getInstance(getApplicationContext());

		HashMap<String, Object> param = new HashMap<>();
		param.put("offset", OFFSET);
		param.put("limit", limit);
		httpClientUtil.post(HttpRequestManager.getWCURL("/v1/cards/users"),
				param, new JsonCallBack() {

					@Override
					public void onJSONResponse(boolean suc, JSONObject response,
											   Throwable error) {
						if (suc) {
							// A later success brings the list back after an error page.
							listView.setVisibility(View.VISIBLE);
							mRelativeLayout.setVisibility(View.GONE);
							JSONArray array = response.optJSONArray("cards");
							if (array.length() <= 0) {
								AppUtil.showTst(getApplicationContext(), "抱歉，暂无更多历史记录");
								listView.setPullLoadEnable(false);
							} else {
								if (OFFSET == 0) {
									clearAdapter();
								}
								// 取到数据解析
								parseDataList(array);
								listView.setPullLoadEnable(true);
							}

							dialog.dismiss();

							// 页面加载缓冲效果
							ExecutorService executorService = Executors
									.newSingleThreadExecutor();
							executorService.execute(new Runnable() {

								@Override
								public void run() {
									try {
										// 暂停2秒
										Thread.sleep(2000);
										handler.sendEmptyMessage(2);

										handler.sendEmptyMessage(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							});
							// The thread ends once its one task has run.
							executorService.shutdown();
						} else {
							set404Page();

							dialog.dismiss();

							AppUtil.showTst(getApplicationContext(), "抱歉，已无更多历史记录");
							listView.setPullLoadEnable(false);
						}

						dialog.dismiss();
					}
				});
	}

	/**
	 * Hides the header's right text and shows rl_no_order in place of the list; the next
	 * successful getBindList reverses this swap.
	 */
	private void set404Page() {//404页面
		mHeaderPanel.setRightTextViewVisitable(false);

		listView.setVisibility(View.GONE);
		mRelativeLayout.setVisibility(View.VISIBLE);
	}

	TextView tv_no_order;

	/**
	 * Makes the same swap as set404Page and puts the empty-data text into tv_no_order.
	 */
	private void setNoDataPage() {//无数据页面
		mHeaderPanel.setRightTextViewVisitable(false);

		listView.setVisibility(View.GONE);
		mRelativeLayout.setVisibility(View.VISIBLE);
		tv_no_order = ((TextView) mRelativeLayout.findViewById(R.id.tv_no_order));
		tv_no_order.setText("亲，没有数据...");
	}

	/**
	 * The activity's own list. After setList the adapter reads its own copy, so changes made here
	 * appear only when setList is called again.
	 */
	private ArrayList<CardItem> listCardItem;

	void clearAdapter() {
		// A new list replaces the old one, so the adapter is given it at the end: ArrayAdapter.clear
		// leaves the adapter's separate list untouched.
		listCardItem = new ArrayList<>();
		if (adapter != null) {
			adapter.clear();
		}

		// Index 0 is always this title row. onItemClick ignores it and getView draws it as a
		// disabled TextView.
		ScanType type = new ScanType("请将下面的一张卡设置为主卡");
		listCardItem.add(type);

		// The connected card goes at index 1 only when a box is connected and a device id exists;
		// parseDataList later writes that card's server alias into index 1.
		if (CLBManager.instance(MainCardSettingActivity.this)
				.isConnectBox()
				&& !TextUtils.isEmpty(CLBManager.instance(MainCardSettingActivity.this).getCurrentDeviceId())) {

			CardItem cardItem = new CardItem();
			cardItem.name = CLBManager.instance(MainCardSettingActivity.this)
					.getCurrentDeviceId();
			cardItem.alias = CLBManager.instance(MainCardSettingActivity.this).getAlias();
			String alias = CLBManager.instance(MainCardSettingActivity.this).getAlias();
			if(alias!=null){
				cardItem.alias = alias;
			}
			listCardItem.add(cardItem);
		}

		if (adapter != null) {
			adapter.setList(listCardItem);
			adapter.notifyDataSetChanged();
		}
	}

	int start;
	int size;
	int[] checkedFlags;

	/**
	 * Turns each JSON card into a CardItem, using iccid as name and packageName as content, and
	 * records its ICCID in Realm. It then hands the adapter a fresh copy and makes checkedFlags
	 * all zero, sized to the new list, so any earlier tap selection is dropped while the setID
	 * check in getView still marks the main card.
	 */
	void parseDataList(JSONArray array) {
		start = listCardItem.size();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);

			CardItem cardItem = new CardItem();
			cardItem.id = object.optInt("id");
			cardItem.name = object.optString("iccid");
			cardItem.alias = object.optString("alias");
			cardItem.content = object.optString("packageName");

			// Each card gets its own Realm instance and transaction; copyToRealmOrUpdate stores a
			// TrafficCard with only the ICCID set, inserting it or updating by primary key.
			Realm realm = Realm.getInstance(this);
			realm.beginTransaction();
			TrafficCard trafficCard = new TrafficCard();
			trafficCard.setIccid(cardItem.name);
			realm.copyToRealmOrUpdate(trafficCard);
			realm.commitTransaction();
			realm.close();

			//将设备ID相同的卡标号为已连接，不进入列表
			if(!cardItem.name.equals(CLBManager.instance(MainCardSettingActivity.this).getCurrentDeviceId())){
				listCardItem.add(cardItem);
			}else{
				listCardItem.get(1).alias = cardItem.alias;
				CLBManager.instance(MainCardSettingActivity.this).setAlias(cardItem.alias);
			}
		}
		adapter.setList(listCardItem);
		size = listCardItem.size();
		checkedFlags = new int[size];
		adapter.notifyDataSetChanged();
	}

	/**
	 * Draws from its own list rather than ArrayAdapter's storage: the super constructor gets no
	 * items, and getCount and getView read list. Title rows become cached TextViews, and card rows
	 * inflate ly_item_maincard with a radio button.
	 */
	class MyArrayAdapter extends ArrayAdapter<CardItem> {
		Map<String, TextView> headerViews = new HashMap<>();
		private ArrayList<CardItem> list;

		public MyArrayAdapter(Context context, int textViewResourceId,
							  ArrayList<CardItem> list) {
			super(context, textViewResourceId);
			this.list = list;
		}

		private boolean isFirst = true;

		/**
		 * Clears the list it held, which on the first call is the one passed to the constructor,
		 * then keeps a new copy of the given list, so later changes to the caller's list do not
		 * reach the adapter.
		 */
		public void setList(ArrayList<CardItem> list) {
			this.list.clear();
			this.list = new ArrayList<>();
			this.list.addAll(list);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CardItem cardItem = list.get(position);

			if (cardItem instanceof ScanType) {
				// Title views are kept by their text and reused, so each distinct title gets one
				// TextView.
				TextView textView = headerViews.get(cardItem.name);
				if (textView == null) {
					textView = new TextView(getContext());
					textView.setBackgroundColor(Color.TRANSPARENT);
					textView.setPadding(LayoutUtil.dip2px(getContext(), 10), LayoutUtil.dip2px(getContext(), 5), 0,
							LayoutUtil.dip2px(getContext(), 5));

					headerViews.put(cardItem.name, textView);
				}
				textView.setText(cardItem.name);
				textView.setEnabled(false);

				return textView;
			}

			ViewHolder holder = null;

			// A recycled title TextView has no ViewHolder tag, so it is replaced by a freshly
			// inflated row.
			if (convertView == null || convertView instanceof TextView) {
				convertView = View.inflate(getContext(),
						R.layout.ly_item_maincard, null);

				holder = new ViewHolder();
				holder.txtName = (TextView) convertView.findViewById(R.id.name);
				holder.txtAlias = (TextView) convertView.findViewById(R.id.tv_alias);
				holder.state = (RadioButton)convertView.findViewById(R.id.state);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// With an alias, the name sits 6dp from the top above the alias. Without one, the
			// alias view is hidden and the name is pushed down 15dp and centred vertically.
			if(cardItem.alias!=null&&!cardItem.alias.equals("")){
				holder.txtAlias.setText(cardItem.alias);
				LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, AppUtil.dip2px(getContext(), 6.0f), 0, 0);
				holder.txtName.setLayoutParams(lp);
				holder.txtAlias.setVisibility(View.VISIBLE);
			}else{
				holder.txtAlias.setVisibility(View.GONE);

				LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, AppUtil.dip2px(getContext(), 15.0f), 0, 0);
				holder.txtName.setLayoutParams(lp);
				holder.txtName.setGravity(Gravity.CENTER_VERTICAL);
			}

			holder.txtName.setText(cardItem.name);
			// Indexed by adapter position, which matches position-1 in onItemClick.
			if(checkedFlags!=null){
				if(checkedFlags[position]==1){
					holder.state.setChecked(true);
				}else{
					holder.state.setChecked(false);
				}
			}

			// The row matching setID is always shown checked, even after checkedFlags is cleared. Drawing
			// it also sets setAlias, so the confirm dialog shows the alias of the preselected
			// card.
			if(setID.equals(cardItem.name)) {
				holder.state.setChecked(true);
				setAlias = cardItem.alias;
			}

			return convertView;

		}

	}

	/**
	 * Marks a title row: its text is stored in name, onItemClick skips it, and getView draws it as
	 * plain text.
	 */
	static class ScanType extends CardItem {
		public ScanType(String displayName) {
			name = displayName;
		}
	}

	/**
	 * One list row. For card rows, name holds the ICCID and alias may be empty; id and content are
	 * filled only for cards parsed from the server.
	 */
	public static class CardItem {
		int id;
		String name;
		String alias;
		String content;

		public CardItem(String name, String alias) {
			this.name = name;
			this.alias = alias;
		}

		public CardItem() {

		}
	}

	/**
	 * Caches a card row's views and is stored as the row's tag.
	 */
	static public class ViewHolder {
		TextView txtName;
		TextView txtAlias;
		RadioButton state;
	}

	/**
	 * Prompt text that the confirm button rebuilds before each dialog.
	 */
	Spanned spanned;
}
