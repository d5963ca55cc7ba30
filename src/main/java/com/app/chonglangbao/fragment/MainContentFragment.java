/*
 * Hosts the four main tabs: a radio group and a non-swiping pager whose BaseTagPage objects sit in
 * the same order as the radios, so list index equals tab index. Checking a radio sets selectIndex,
 * posts any side-effect message to the private handler, and calls switchPage. switchPage moves the
 * pager and allows the sliding menu's full-screen swipe only on page 0. initView must run before
 * initEvent and initData, because both use the views it stores in static fields. The handler
 * reaches into CLBApp's shared point-shop page and recharge flag.
 */
package com.app.chonglangbao.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.app.chonglangbao.R;
import com.app.chonglangbao.activity.CLBApp;
import com.app.chonglangbao.fragment.subPagers.BaseTagPage;
import com.app.chonglangbao.fragment.subPagers.FragmentDiscovery;
import com.app.chonglangbao.fragment.subPagers.FragmentPersonCenter;
import com.app.chonglangbao.fragment.subPagers.FragmentPointShop;
import com.app.chonglangbao.fragment.subPagers.FragmentSmartTree;
import com.app.chonglangbao.ui.NoScrollViewPage;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

public class MainContentFragment extends BaseFragment {
	/**
	 * Static, so the views of the most recently inflated instance are the ones every caller,
	 * getViewPager included, sees.
	 */
	public static RadioGroup rg_radios;
	public static RadioButton rb_discovery;
	public static NoScrollViewPage viewPager;
	/**
	 * Shared static list that initData clears and refills; the adapter reads it live, so a later
	 * initData changes what an earlier adapter shows.
	 */
	public static List<BaseTagPage> pages = new ArrayList<BaseTagPage>();
	/**
	 * Tab index used by switchPage(): 0 smart tree, 1 discovery, 2 point shop, 3 person center,
	 * matching the order pages is filled in.
	 */
	int selectIndex = 0;

	public static NoScrollViewPage getViewPager() {
		return viewPager;
	}

	public List<BaseTagPage> getPages() {
		return pages;
	}

	@Override
	public View initView() {
		View view = View.inflate(mMainUI, R.layout.fragment_content_view, null);
		rg_radios = (RadioGroup) view.findViewById(R.id.rg_content_radios);

		rb_discovery = (RadioButton) view.findViewById(R.id.rb_discovery);

		viewPager = (NoScrollViewPage) view.findViewById(R.id.vp_main_content_pages);

		return view;
	}

	@Override
	public void initEvent() {
		super.initEvent();
		rg_radios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An unmatched id leaves selectIndex as it was, yet switchPage still runs and
				// re-selects that page.
				switch (checkedId) {
				case R.id.rb_smartTree:
					selectIndex = 0;
					break;

				case R.id.rb_discovery:
					selectIndex = 1;
					// These go through mHandler, so the red-point update and the shop refresh run
					// after this callback returns, not inside it.
					Message message = new Message();
					message.what = 9;
					mHandler.sendMessage(message);
					break;
				case R.id.rb_pointShop:
					selectIndex = 2;
					Message refreshMessage = new Message();
					refreshMessage.what = 7;
					mHandler.sendMessage(refreshMessage);

					break;
				case R.id.rb_personCenter:
					selectIndex = 3;
					break;

				}

				switchPage();
			}
		});

		// Repeats switchPage's touch-mode rule for page changes reported by the pager itself
		// rather than by a radio check.
		viewPager.setOnPageChangeListener(new MyViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					mMainUI.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				} else {
					mMainUI.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * 初始化数据，为ViewPager填充子页面
	 */
	@Override
	public void initData() {
		// Clearing first keeps the list at exactly four pages even when initData runs again.
		pages.clear();
		// Each page constructor inflates its root at once, but a page's own initData waits until
		// the adapter instantiates it.
		pages.add(new FragmentSmartTree(mMainUI));
		pages.add(new FragmentDiscovery(mMainUI));
		pages.add(new FragmentPointShop(mMainUI));
		pages.add(new FragmentPersonCenter(mMainUI));

		// 设置ViewPager的适配器
		MyAdapter adapter = new MyAdapter();
		// With four pages and the limit of two set next, a page stays attached while within two
		// positions of the current one. For example, from page 0 pages 0 to 2 exist and page 3 is
		// built only when the current page moves closer.
		viewPager.setAdapter(adapter);
		// 设置最大左右页面缓存个数
		viewPager.setOffscreenPageLimit(2);
		// Starts the pager at selectIndex 0; the check below then brings the radio group in line
		// with that page.
		switchPage();

		rg_radios.check(R.id.rb_smartTree);
	}

	public void onBackPressedFragment() {
	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return pages.size();
		}

		// view是否来自于object
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's root view itself as the key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			BaseTagPage tagPage = pages.get(position);
			View root = tagPage.getRoot();
			container.addView(root);// 添加布局

			// initData runs every time the pager instantiates this position, not once per page, so
			// a destroyed page that is brought back runs it again.
			tagPage.initData();
			return root;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view is detached; the BaseTagPage stays in pages, so re-instantiation
			// reuses the same root.
			container.removeView((View) object);
		}
	}

	/**
	 * 切换到当前选中的子页面，只有首页允许滑出侧边菜单
	 */
	public void switchPage() {
		// Moves the pager only and leaves the radio group alone. This is why the radio listener
		// can call it without triggering itself again.
		viewPager.setCurrentItem(selectIndex);

		if (selectIndex == 0) {
			mMainUI.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			mMainUI.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

	}

	/**
	 * Moves the pager, then checks the matching radio; that check fires the radio listener, which
	 * sets selectIndex and calls switchPage(). An index outside 0 to 3 leaves the radio and
	 * selectIndex untouched.
	 */
	public void switchPage(int index) {
		viewPager.setCurrentItem(index);
		switch (index) {// 为了选中对应位置
		case 0:
			rg_radios.check(R.id.rb_smartTree);
			break;
		case 1:
			rg_radios.check(R.id.rb_discovery);
			break;
		case 2:
			rg_radios.check(R.id.rb_pointShop);
			// A recharge flag of 0 queues message 1 behind the refresh message that the radio
			// check just posted, so goRight runs after the refresh. Message 1 then sets the flag
			// to -1, so this happens once per flag reset.
			if (CLBApp.isRechargeOk == 0) {
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessageDelayed(message, 0);
			}
			break;
		case 3:
			rg_radios.check(R.id.rb_personCenter);
			break;
		}

		if (index == 0) {
			mMainUI.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			mMainUI.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	};

	/**
	 * Unlike switchPage(2), this sends message 1 regardless of CLBApp.isRechargeOk, and message 1
	 * then sets that flag to -1.
	 */
	public void gotoPoint() {
		rg_radios.check(R.id.rb_pointShop);
		mHandler.sendEmptyMessage(1); // after the reload that check() queues

	}

	/**
	 * Handler bound to the thread that constructs this fragment. what 1 calls goRight on the
	 * shared point-shop page and sets the flag to -1, 7 refreshes that page, and 9 updates the red
	 * point. Returning false lets the Handler's own handleMessage run as well.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				CLBApp.fragmentPointShop.goRight();
				CLBApp.isRechargeOk = -1;
				break;
			case 7:
				CLBApp.fragmentPointShop.refresh();
				break;
			case 9:
				updateRedPoint();
				break;
			}
			return false;
		}

	});

	/**
	 * 更新小红点
	 */
	private void updateRedPoint() {
		// A false or missing 'redPoint' flag in the private 'redPoint' preferences file makes this
		// a no-op.
		SharedPreferences redPoint = mMainUI.getSharedPreferences("redPoint", Activity.MODE_PRIVATE);
		boolean redPointBoolean = redPoint.getBoolean("redPoint", false);
		if (redPointBoolean) {
			Drawable drawable = mMainUI.getResources().getDrawable(R.drawable.rb_discovery_selector);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mMainUI.getMainMenuFragment();
				// The relative-drawable call needs API 17, so on older devices the radio's
				// drawable is left as it was.
				rb_discovery.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
			}
			// The flag is cleared, and the activity id is stored under 'acId', only when
			// CLBApp.activitiesBean is set. Otherwise the flag stays true and the drawable is
			// applied again on the next discovery selection.
			if (CLBApp.activitiesBean != null) {
				redPoint.edit().putBoolean("redPoint", false).commit();
				SharedPreferences sp_activitiesRecord = mMainUI.getSharedPreferences("ActivitiesRecord", Activity.MODE_PRIVATE);
				sp_activitiesRecord.edit().putInt("acId", CLBApp.activitiesBean.getId()).commit();
			}
		}

	}

}
