/*
 * Builds the slide-out side menu: initView inflates the menu layout and wires five buttons to one
 * shared click listener that picks a target screen by view id. Four buttons always open their
 * activity. The settings button opens the Wi-Fi password screen only while CLBManager reports a
 * box connection; otherwise it shows a toast asking the user to check the router connection.
 */
package com.app.chonglangbao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.activity.AboutActivity;
import com.app.chonglangbao.activity.CustomerSuggestDetailActivity;
import com.app.chonglangbao.activity.RealNameActivity;
import com.app.chonglangbao.activity.TrafficNoticeActivity;
import com.app.chonglangbao.activity.WifiPwdSettingActivity;
import com.app.chonglangbao.utils.AppUtil;

public class LeftMenuFragment extends BaseFragment {
	
	public static int REQUEST_LOGIN=1;
	public static int REQUEST_LOGOUT=2;
	
	
	public View initView() {
		return getSlideMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * 获取刚划出来的菜单头
	 */
	public View getSlideMenu(){
		
		View view = View.inflate(mMainUI, R.layout.ly_main_menu, null);
		
		// One listener serves all five buttons, and an id with no matching branch does nothing. A
		// new menu button therefore needs both a setOnClickListener call below and a branch here.
		View.OnClickListener menuClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.btn_menu_setting) {
					// CLBManager is looked up from the clicked view's context on every click, so
					// the connection state is read at tap time.
					if (CLBManager.instance(v.getContext()).isConnectBox()) {
						if(!CLBManager.instance(v.getContext()).isConnectBox())
						{
							AppUtil.showTst(v.getContext(), "已断开连接");
						}else
						{
							Intent subIntent = new Intent(mMainUI,WifiPwdSettingActivity.class);
							startActivity(subIntent);
						}
						
					} else {
						AppUtil.showTst(v.getContext().getApplicationContext(), "请检查是否连接路由器");
					}
				}else if(v.getId() == R.id.btn_menu_about)
				{
					Intent mIntent = new Intent(mMainUI,AboutActivity.class);
					startActivity(mIntent);
				}else if(v.getId() == R.id.btn_menu_service)
				{
					Intent subIntent = new Intent(mMainUI,CustomerSuggestDetailActivity.class);
					startActivity(subIntent);
				}else if(v.getId()==R.id.btn_menu_remind)
				{
					Intent subIntent = new Intent(mMainUI,TrafficNoticeActivity.class);
					startActivity(subIntent);
				}else if(v.getId()==R.id.btn_realName)
				{
					Intent subIntent = new Intent(mMainUI,RealNameActivity.class);
					startActivity(subIntent);
				}
			}
			
		};
		// Each of these ids must exist in ly_main_menu, or setOnClickListener throws while the
		// menu is built.
		view.findViewById(R.id.btn_menu_about).setOnClickListener(menuClick);
		view.findViewById(R.id.btn_menu_service).setOnClickListener(menuClick);
		view.findViewById(R.id.btn_menu_setting).setOnClickListener(menuClick);
		view.findViewById(R.id.btn_menu_remind).setOnClickListener(menuClick);
		view.findViewById(R.id.btn_realName).setOnClickListener(menuClick);
		return view;
	}
}
