/*
 * Shows a feedback screen that fetches preset feedback options from the server, shows them as
 * selectable rows, and posts the chosen option ids together with any free text. onCreate starts
 * the fetch before initAdapter creates the adapter, so the response callback, which adds rows to
 * that adapter, relies on arriving after initAdapter has run. Selection state is the selectedId
 * list, shared by the row click listener and sendSuggest. A checkbox tap is forwarded to that same
 * row listener, so both ways of tapping toggle one state.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 * 
 */
public class CustomerSuggestDetailActivity extends HeaderPanelActivity {
	private ListView lv;
	ArrayList<SuggestItem> list = new ArrayList<CustomerSuggestDetailActivity.SuggestItem>();
	private ArrayAdapter<SuggestItem> adapter;
	/**
	 * Chosen option ids, stored as strings so that add and remove compare by string equality.
	 */
	ArrayList<String> selectedId = new ArrayList<String>();
	private EditText et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_suggest);
		lv = (ListView) findViewById(R.id.lv);
		initSuggestData();
		initAdapter();
		initListener();
	}

	/**
	 * 动态的计算listView的高度
	 * 
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// The list must be backed by an ArrayAdapter; without an adapter the height is left
		// unchanged.
		ArrayAdapter listAdapter = (ArrayAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// A measure spec of 0 means UNSPECIFIED, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Three rows of 50 px with a 2 px divider give 150 + 2 * 2 = 154 px, enough to show every
		// row without inner scrolling.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	private void initListener() {
		et = (EditText) findViewById(R.id.et);
		// ListView点击事件
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The holder comes from the tag set in getView and carries the id of the row bound
				// to this view.
				ViewHolder holder = (ViewHolder) view.getTag();
				// Selection is tracked with the checkbox's selected state, not its checked state.
				if (holder.checkbox.isSelected() == false) {
					holder.checkbox.setSelected(true);
					selectedId.add("" + holder.id);
				} else {
					holder.checkbox.setSelected(false);
					// Removes the first matching id string, undoing the earlier add.
					selectedId.remove("" + holder.id);
				}
			}
		});

		// EditText 点击事件
		et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et.hasFocusable() == false) {
					et.setFocusable(true);
					et.requestFocus();
					et.setFocusableInTouchMode(true);
					et.performClick();
				}
			}
		});
		findViewById(R.id.btn_select).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendSuggest();
			}
		});
	}

	// 请求获取所有的反馈选项
	private void initSuggestData() {
		HttpClientUtil http = HttpClientUtil.getInstance(this);
		// The loading dialog is dismissed in the callback whether or not the request succeeds.
		final Dialog dialog = createLoadingDialog(null);
		dialog.show();
		http.post(HttpRequestManager.getWCURL("/v1/feedback/faq"), null, new JsonCallBack() {

			@Override
			public void onJSONResponse(boolean isSuc, JSONObject jo, Throwable e) {
				dialog.dismiss();
				if (isSuc) {
					try {
						// Expects a "faq" array of objects; a missing id becomes 0 and a missing
						// name an empty string, while a JSONException stops parsing and keeps the
						// rows already added.
						JSONArray ja = jo.getJSONArray("faq");
						// 解析faq
						for (int i = 0; i < ja.length(); i++) {
							JSONObject json = (JSONObject) ja.get(i);
							SuggestItem sItem = new SuggestItem();
							sItem.id = json.optInt("id");
							sItem.name = json.optString("name");
							adapter.add(sItem);
						}
						// Resizes only after all rows are in, so the measured height covers the
						// whole list.
						setListViewHeightBasedOnChildren(lv);
					} catch (JSONException ex) {
						ex.printStackTrace();
					}

				} else {
					AppUtil.showTst(getApplicationContext(), "获取数据失败");
				}
			}
		});

	}

	private void initAdapter() {
		// The resource id is 0 because getView builds every row itself.
		adapter = new ArrayAdapter<SuggestItem>(this, 0) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final SuggestItem item = getItem(position);
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = View.inflate(getContext(), R.layout.item_suggest, null);
					holder.tvName = (TextView) convertView.findViewById(R.id.tv_detail);
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.tvName.setText(item.name);
				// Rebound on every call, because a recycled view keeps the holder, and so the id,
				// of the row it showed before.
				holder.id = item.id;
				final View finalConvertView = convertView;
				// Routes a checkbox tap through the list's item listener so it changes selectedId
				// exactly like a row tap.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						lv.getOnItemClickListener().onItemClick(lv, finalConvertView, position, 0L);
					}
				});
				return convertView;
			}
		};
		lv.setAdapter(adapter);
	}

	// 发送意见
	private void sendSuggest() {
		HttpClientUtil http = HttpClientUtil.getInstance(this);
		final Dialog dialog = createLoadingDialog(null);
		String suggest = et.getText().toString();
		String id = "";
		// Nothing is sent when no option is chosen and the text is empty.
		if (selectedId.size() == 0 && suggest.length() == 0) {
			AppUtil.showTst(getApplicationContext(), "亲,您还未给予任何建议哟...");
		} else {
			dialog.show();
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (selectedId.size() != 0) {
				for (int i = 0; i < selectedId.size(); i++) {
					// Ids "3", "7" and "12" are joined as "3,7,12", with no trailing comma.
					id += selectedId.get(i);
					if (i != selectedId.size() - 1) {
						id += ",";
					}
				}
				// Each key is sent only when it has content, so the request may carry id, content
				// or both.
				params.put("id", id);
			}
			if (suggest.length() > 0) {
				params.put("content", suggest);
			}
			http.post(HttpRequestManager.getWCURL("/v1/feedback/create"), params, new JsonCallBack() {

				@Override
				public void onJSONResponse(boolean isSuc, JSONObject jo, Throwable e) {
					if (isSuc) {
						AppUtil.showTst(getApplicationContext(), "恭喜提交成功，感谢您的支持...");
						CustomerSuggestDetailActivity.this.finish();
					} else {
						// Every failed response shows this same message.
						AppUtil.showTst(getApplicationContext(), "字符过长,请删减一些...");
					}
					dialog.dismiss();
				}
			});
		}

	}

	/**
	 * One preset option parsed from the "faq" array.
	 */
	class SuggestItem {
		String name;
		int id;
	}

	/**
	 * Caches a row's views plus the id of the option bound to it, stored as the view's tag.
	 */
	class ViewHolder {
		int id;
		TextView tvName;
		CheckBox checkbox;
	}
}
