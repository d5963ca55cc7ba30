/*
 * Fetches up to 30 daily traffic records for one device id and shows them in two views: a vertical
 * list of dates with amounts, and a horizontal RecyclerView of line chart segments. The device id
 * comes from CLBManager when a box is connected, otherwise from the "mainssid" preferences.
 * getData converts each JSON record into an ItemDate, with the date reformatted and the amount in
 * M, and adds it to arrList, the one list both adapters read. It also tracks the largest value in
 * max so that every chart segment uses the same scale. An empty result or a failed request hides
 * the content and shows the no-data layout instead.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.ui.TrafficFlowLineChart;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.LayoutUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowDetailActivity extends HeaderPanelActivity {

	private LinearLayoutManager mLayoutManager;
	private ArrayAdapter<ItemDate> mListAdapter;
	private String iccid;
	/**
	 * This single list backs the ArrayAdapter directly and is also handed to MyLineChartAdapter,
	 * so both views show the same records in the same order.
	 */
	private ArrayList<ItemDate> arrList = new ArrayList<ItemDate>();
	private LinearLayout ll_root;
	private RelativeLayout mRelativeLayout;
	private RecyclerView mRecyclerView;
	/**
	 * Holds the largest daily value in M seen in the response; each chart segment receives it so
	 * all segments share one vertical scale.
	 */
	private int max = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_detail);

		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_no_order);
		if (CLBManager.instance(CLBApp.globleContext).isConnectBox()) {
			// 代表连接的是无线盒子
			iccid = CLBManager.instance(CLBApp.globleContext).getCurrentDeviceId();
		} else {
			// The fallback id is an empty string when "mainssid" was never saved.
			iccid = getSharedPreferences("mainssid", MODE_PRIVATE).getString("mainssid", "");
		}
		// Both adapters and views must exist before getData runs, because its callback fills
		// arrList and refreshes both.
		initListView();
		initRecycView();

		getData();
	}

	private void setNoDataPage() {
		ll_root.setVisibility(View.GONE);
		mRelativeLayout.setVisibility(View.VISIBLE);
	}

	private void getData() {
		HttpClientUtil clientUtil = HttpClientUtil.getInstance(getApplicationContext());
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("iccid", iccid);
		map.put("offset", 0);
		map.put("limit", 30);
		// The dialog is local and is dismissed at the end of the callback on both the success path
		// and the failure path.
		Dialog dialog = createLoadingDialog(null);
		dialog.show();
		clientUtil.post(HttpRequestManager.getWCURL("/v1/fluxes/daily"), map,
				new JsonCallBack() {

					@Override
					public void onJSONResponse(boolean isSuccess, JSONObject response, Throwable error) {
						if (isSuccess) {
							// Records are read from the "fluxs" array of the response.
							JSONArray arr = response.optJSONArray("fluxs");
							if (arr.length() == 0) {
								// 没有数据
								setNoDataPage();
								AppUtil.showTst(getApplicationContext(), "该用户暂无流量使用信息...");
							} else {
								for (int j = 0; j < arr.length(); j++) {
									try {
										JSONObject obj = (JSONObject) arr.get(j);
										// The server value is parsed as a long and divided by
										// 1,000,000 with integer division, so "2500000" becomes 2
										// and anything under 1,000,000 becomes 0.
										int flux = (int) (Long.valueOf(obj.optString("flux")) / 1000000);
										if (max < flux) {
											max = flux;
										}
										ItemDate card = new ItemDate(obj.optString("used_at"), flux);
										// Inserting at index j keeps the server's order, since j
										// rises by one for each record added.
										arrList.add(j, card);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// The chart adapter is built only after the list is filled; with n
								// records it shows n-1 segments.
								MyLineChartAdapter adapter = new MyLineChartAdapter(arrList);
								mRecyclerView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								mListAdapter.notifyDataSetChanged();
							}

						} else {
							AppUtil.showTst(getApplicationContext(), "获取流量详情信息失败");
							setNoDataPage();
						}
						dialog.dismiss();

					}

				});
	}

	/**
	 * 初始化列表
	 */
	private void initListView() {
		// Resource id 0 is passed because getView inflates its own row layout and never uses the
		// adapter's default one.
		mListAdapter = new ArrayAdapter<ItemDate>(this, 0, arrList) {

			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				MyListHolder vh;
				if (convertView == null) {
					vh = new MyListHolder();
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_flow_detail_day, null);
					vh.mData = (TextView) convertView.findViewById(R.id.tv_data);
					vh.mDate = (TextView) convertView.findViewById(R.id.tv_date);
					// Each row gets a fixed height of 60dp, converted to pixels for this screen.
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, LayoutUtil.dip2px(getContext(), 60)));
					convertView.setTag(vh);
				} else {
					vh = (MyListHolder) convertView.getTag();
				}
				ItemDate itemDate = getItem(position);
				// The amount is shown with an "M" suffix, for example 2 is shown as "2M".
				vh.mData.setText(itemDate.mItemData + "M");
				vh.mDate.setText(itemDate.mItemDate);
				return convertView;
			}

			class MyListHolder {
				public TextView mData;
				public TextView mDate;

			}
		};

		ListView lv = (ListView) findViewById(R.id.lv_flow_detail);
		lv.setAdapter(mListAdapter);

	}

	private void initRecycView() {
		mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		// use a linear layout manager
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(mLayoutManager);
	}

	/**
	 * Each item draws one segment from a day's value to the next day's value, so getItemCount is
	 * one less than the record count. With 3 records, items 0 and 1 draw the pairs (0,1) and
	 * (1,2).
	 */
	class MyLineChartAdapter extends RecyclerView.Adapter<MyLineChartAdapter.MyViewHolder> {

		private ArrayList<ItemDate> data;

		public MyLineChartAdapter(ArrayList<ItemDate> data) {
			this.data = data;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// create a new view
			View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recycle_view,
					viewGroup, false);
			MyViewHolder vh = new MyViewHolder(convertView);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element
			if (getItemCount() != position) {
				// position runs from 0 to size-2, so position+1 is always a valid index into data.
				myViewHolder.mItemView.setValue(data.get(position).mItemData, data.get(position + 1).mItemData, max);
			} else {
				myViewHolder.mItemView.setValue(data.get(position).mItemData, 0, max);
			}
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return this.data.size() - 1;
		}

		class MyViewHolder extends RecyclerView.ViewHolder {
			public TrafficFlowLineChart mItemView;

			public MyViewHolder(View itemView) {
				super(itemView);
				// The root view of item_recycle_view is cast to TrafficFlowLineChart, so that
				// layout's root must be a TrafficFlowLineChart.
				this.mItemView = (TrafficFlowLineChart) itemView;
			}
		}
	}

	class ItemDate {
		public String mItemDate;
		public int mItemData;

		/**
		 * The first argument is the date string from the server and the second is the usage in M.
		 */
		public ItemDate(String date, int data) {
			setCreat_at(date);
			this.mItemData = data;

		}

		public void setCreat_at(String creat_at) {
			// Only the leading "yyyy-MM-dd" part is parsed, starting at position 0, so any time
			// text after the date is ignored. The result is then reformatted with the Chinese
			// year, month and day pattern for display.
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
			ParsePosition pos = new ParsePosition(0);
			Date time = parser.parse(creat_at, pos);
			SimpleDateFormat s = new SimpleDateFormat("yyyy年MM月dd日");
			this.mItemDate = s.format(time);
		}

	}
}
