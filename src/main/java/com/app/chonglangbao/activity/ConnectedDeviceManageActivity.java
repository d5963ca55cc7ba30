/*
 * Lists the devices from DeviceBean in a pinned-section list and lets the user, after confirming
 * in a dialog, move a tapped device onto or off the blacklist through CLBManager. onCreate
 * requests box info, inflates the layout, then runs initView, initAdapter and initializePadding in
 * that order, since the adapter and padding both need the list view that initView finds. A click
 * is sorted by comparing its position with connectedSize, which is counted once when the adapter
 * is built. A few list display flags are kept across instance-state save and restore.
 */
package com.app.chonglangbao.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.model.DeviceBean;
import com.app.chonglangbao.ui.DeviceManageListViewAdapter;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.ui.PinnedSectionListView;

import java.util.ArrayList;

/**
 * 已连接设备管理
 *
 */
public class ConnectedDeviceManageActivity extends HeaderPanelActivity {

	private boolean isFastScroll;
	private boolean addPadding;
	private boolean isShadowVisible = true;
	private PinnedSectionListView listview;
	private DeviceManageListViewAdapter adapter;
	private boolean hasHeaderAndFooter;
	/**
	 * Flat list of section rows and device rows handed to the adapter; the click dialogs read a
	 * row's text from here by the clicked position.
	 */
	ArrayList<DeviceBean> allDatas;
	private int blackSize;
	/**
	 * Boundary between the two clickable regions of the list, fixed when initAdapter runs and not
	 * recounted after a device is moved.
	 */
	private int connectedSize;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onRestoreInstanceState.
		outState.putBoolean("isFastScroll", isFastScroll);
		outState.putBoolean("addPadding", addPadding);
		outState.putBoolean("isShadowVisible", isShadowVisible);
		outState.putBoolean("hasHeaderAndFooter", hasHeaderAndFooter);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		isFastScroll = savedInstanceState.getBoolean("isFastScroll");
		addPadding = savedInstanceState.getBoolean("addPadding");
		isShadowVisible = savedInstanceState.getBoolean("isShadowVisible");
		hasHeaderAndFooter = savedInstanceState.getBoolean("hasHeaderAndFooter");
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CLBManager.instance(this).getBoxInfo();
		setContentView(R.layout.activity_device_manage);
		initView();
		initAdapter();
		initializePadding();
	}
	
	private void initAdapter() {
		
		// Rows carry a type of DeviceBean.SECTION or DeviceBean.ITEM, and the click handler relies
		// on that to ignore headers.
		allDatas = DeviceBean.getAllDatas(getApplicationContext());
		blackSize = DeviceBean.getBlackData(this).size();
		connectedSize = DeviceBean.getConnetedData(this).size();
		adapter = new DeviceManageListViewAdapter(this, allDatas);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(getListenerForListView());
		
	}
	
	private AdapterView.OnItemClickListener getListenerForListView(){
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Position 0 is never acted on.
				if(position > 0){
					DeviceBean item = adapter.getItem(position);
					if(item.type == DeviceBean.SECTION){
						// 标题行不响应点击
					}else if(item.type == DeviceBean.ITEM){
						// With connectedSize 4, positions 1 to 3 offer the kick-and-blacklist
						// dialog, position 4 matches neither branch, and positions 5 and above
						// offer removal from the blacklist.
						if(position <= connectedSize - 1){
							// 将其加入到黑名单
							MyCustomDialog myCustomDialog = new MyCustomDialog(
									ConnectedDeviceManageActivity.this, true, "提示", "是否将该设备踢下线？", "加入黑名单以防再次蹭网", new MyCustomDialog.OnCustomDialogListener() {
										
										@Override
										public void back(boolean suc, String msg) {
											if(suc) {
												// The value passed on is the part of the row text
												// after the first "="; a text without "=" throws
												// ArrayIndexOutOfBoundsException here.
												CLBManager.instance(ConnectedDeviceManageActivity.this).pullToBlack(ConnectedDeviceManageActivity.this, allDatas.get(position).text.split("=")[1]);
											}
										}
									});
							myCustomDialog.show();
							
							
						}else if(position > connectedSize){
							MyCustomDialog myCustomDialog = new MyCustomDialog(
									ConnectedDeviceManageActivity.this, "提示", "是否将该设备从黑名单中删除？", "删除后该设备可以连接您的WiFi网络。", new MyCustomDialog.OnCustomDialogListener() {
										
										@Override
										public void back(boolean suc, String msg) {
											if(suc) {
												// 将其从黑名单踢出来
												CLBManager.instance(ConnectedDeviceManageActivity.this).pullToWhite(ConnectedDeviceManageActivity.this, allDatas.get(position).text.split("=")[1]);
											}
										}
									});
							myCustomDialog.show();
						}
						
					}
				}
			}
		};
	}

	@SuppressLint("NewApi")
	private void initView() {
		listview = (PinnedSectionListView) this.findViewById(R.id.pinnedSectionListView1);
		listview.setFastScrollEnabled(false);
		listview.setFastScrollAlwaysVisible(false);
		// Leaves the list empty until initAdapter sets the real adapter.
		listview.setAdapter(null);
		listview.setShadowVisible(false);
	}
	

	private void initializePadding() {
		float density = getResources().getDisplayMetrics().density;
		// Converts 16 dp to pixels; at density 2.0 this gives 32 px on every side, otherwise no
		// padding.
		int padding = addPadding ? (int) (16.0f * density) : 0;
		listview.setPadding(padding, padding, padding, padding);
	}

	
}
