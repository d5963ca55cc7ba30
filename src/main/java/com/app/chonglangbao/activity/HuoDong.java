/*
 * Countdown screen that shows a "skip N" label and moves on to MainUI. A 6-second CountDownTimer
 * updates the label each second and navigates when one whole second remains. Tapping the label
 * cancels the timer and navigates at once.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;

public class HuoDong extends HeaderPanelActivity implements View.OnClickListener {
	TextView mTextView;
	MyCount count;
	Dialog loadingDialog;
	View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong);
		mTextView = (TextView) findViewById(R.id.count);
		mTextView.setOnClickListener(this);
		// 6000 ms total with 1000 ms ticks. The label shows the remaining whole seconds, so a tick
		// at 3400 ms shows 3.
		count = new MyCount(6000, 1000);
		count.start();
	}

	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mTextView.setText("跳过" + millisUntilFinished / 1000);
			// Integer division triggers navigation on the tick where fewer than 2000 ms remain,
			// for example 1400 / 1000 = 1. This is why onFinish is left empty.
			if (millisUntilFinished / 1000 == 1) {
				try {
					loadingDialog = createLoadingDialog(null);
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				goMain();
			}
		}
	}

	private void goMain() {
		Intent mIntent = new Intent(HuoDong.this, MainUI.class);
		startActivity(mIntent);
		overridePendingTransition(R.anim.next_enter_anim, R.anim.next_exit_anim);
		finish();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Cancelling first stops a later tick from calling goMain a second time.
		count.cancel();
		goMain();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so its ticks do not touch views after this activity is destroyed.
		count.cancel();
		super.onDestroy();
	}
}
