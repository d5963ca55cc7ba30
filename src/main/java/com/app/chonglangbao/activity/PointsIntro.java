/*
 * Displays the activity_point_intro layout under the shared header panel and adds no logic of its
 * own.
 */
package com.app.chonglangbao.activity;

import android.os.Bundle;

import com.app.chonglangbao.R;

public class PointsIntro extends HeaderPanelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_intro);
    }
}
