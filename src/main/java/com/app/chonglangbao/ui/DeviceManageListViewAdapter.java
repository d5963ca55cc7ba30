/*
 * Adapter for PinnedSectionListView. It builds each row as a plain TextView styled by its
 * DeviceBean type and reports section rows as the pinned type.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.chonglangbao.model.DeviceBean;

import java.util.ArrayList;

/**
 * Rows of the device list: section titles (pinned) and device rows, each showing DeviceBean.text.
 */
public class DeviceManageListViewAdapter extends ArrayAdapter<DeviceBean>
		implements PinnedSectionListView.PinnedSectionListAdapter {

	public DeviceManageListViewAdapter(Context context, ArrayList<DeviceBean> items) {
		super(context, 0, items);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// ListView needs this value within 0..getViewTypeCount()-1, so DeviceBean.type must be 0
		// or 1.
		return getItem(position).type;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == DeviceBean.SECTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceBean item = getItem(position);
		TextView tv = (TextView) convertView;
		// Styling is applied only when a new view is made. Reuse keeps the right look because
		// ListView hands back recycled views only of the same type.
		if (tv == null) {
			float density = getContext().getResources().getDisplayMetrics().density;
			tv = new TextView(getContext());
			if (item.type == DeviceBean.SECTION) {
				tv.setPadding((int) (16 * density), (int) (8 * density), 0, (int) (8 * density));
				tv.setBackgroundColor(0xFFE0E0E0);
				tv.setTextColor(0xFF555555);
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				tv.setPadding((int) (16 * density), (int) (14 * density), 0, (int) (14 * density));
				tv.setBackgroundColor(0xFFFFFFFF);
				tv.setTextColor(0xFF222222);
			}
		}
		// On reuse only the text changes.
		tv.setText(item.text);
		return tv;
	}
}
