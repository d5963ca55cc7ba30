/*
 * Base for the pages held by the main pager. The constructor stores the MainUI, inflates a shell
 * layout holding a header panel and a content frame, runs initEvent, then reads the app's version
 * name into version. Subclasses put their own views into fl_content and override initData, which
 * the pager calls when it instantiates the page. Because initView and initEvent run inside this
 * constructor, subclass overrides of them execute before the subclass's field initializers and
 * constructor body.
 */
package com.app.chonglangbao.fragment.subPagers;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.HeaderPanel;

public class BaseTagPage extends Activity {
	protected MainUI mMainUI;
	protected View root;
	protected FrameLayout fl_content;
	HeaderPanel mHeaderPanel;
	String version;

	public BaseTagPage(final MainUI context) {

		mMainUI = context;
		
		initView();
		initEvent();
		
		PackageManager manager=mMainUI.getPackageManager();	
		PackageInfo info=null;
		try {
			info = manager.getPackageInfo(mMainUI.getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 // version is assigned after initView and initEvent, so overrides of those still see it as
		 // null.
		 version=info.versionName;
	}

	public void initView() {
		root = View.inflate(mMainUI, R.layout.fragment_content_base_content,
				null);
		root.setHorizontalFadingEdgeEnabled(false);

		fl_content = (FrameLayout) root.findViewById(R.id.fl_base_content_tag);
		mHeaderPanel = (HeaderPanel) root.findViewById(R.id.headerPanel);
		initHeaderPanel();
	}

	public void initEvent() {

	}

	public void initData() {

	}

	public void switchPage(int position) {
	}

	public View getRoot() {
		return root;
	};

	/**
	 * Looks the header up again and makes its left view toggle the sliding menu. Any exception,
	 * such as a layout without a header panel, is swallowed, so construction continues without
	 * that listener.
	 */
	public void initHeaderPanel() {
		try {
			mHeaderPanel = (HeaderPanel) root.findViewById(R.id.headerPanel);
			if (mHeaderPanel.getLeftView() != null) {
				mHeaderPanel.getLeftView().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMainUI.getSlidingMenu().toggle();
							}
						});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * msg is not used: every caller gets the same white clockwise spinner with a dark grey fade,
	 * and must show and dismiss it itself.
	 */
	public Dialog createLoadingDialog(String msg) {
		return new ACProgressFlower.Builder(mMainUI)
				.direction(ACProgressConstant.DIRECT_CLOCKWISE)
				.themeColor(Color.WHITE).fadeColor(Color.DKGRAY).build();
	}

}
