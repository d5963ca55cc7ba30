/*
 * Subclasses return their root view from initView and may override the two empty hooks. The host
 * activity must be a MainUI.
 */
package com.app.chonglangbao.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.chonglangbao.MainUI;

/**
 * Base of the MainUI fragments: builds the view with initView, then runs initEvent and initData
 * synchronously once the host activity is created.
 */
public abstract class BaseFragment extends Fragment {
	protected MainUI mMainUI;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		mMainUI = (MainUI) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated follows every onCreateView, so both hooks run again each time the view
		// is recreated.
		initEvent();
		initData();
	}

	public abstract View initView();

	public void initEvent() {
	}

	public void initData() {
	}
}
