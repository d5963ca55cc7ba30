/*
 * Shows the coupon usage notes from a static layout under the shared header panel; it has no logic
 * of its own.
 */
package com.app.chonglangbao.activity;

import android.os.Bundle;

import com.app.chonglangbao.R;

/**
 * 优惠券使用须知
 */
public class favorable_intro_activity extends HeaderPanelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorable_intro);
    }
}
