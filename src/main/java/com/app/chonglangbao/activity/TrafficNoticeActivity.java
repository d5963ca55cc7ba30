/*
 * Edits the remaining-traffic warning threshold. The stored notice time is read back and saved
 * again unchanged, so only the number is replaced.
 */
package com.app.chonglangbao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.utils.AppUtil;

/**
 * 剩余流量提醒: the threshold in MB under which the main screen warns (0 = off).
 */
public class TrafficNoticeActivity extends HeaderPanelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_notice);
        final EditText et = (EditText) findViewById(R.id.et_notice);
        String notice = CLBManager.getNoticeTraffic(this);
        // "-1" means nothing is stored yet, so the field stays empty rather than showing -1.
        if (!"-1".equals(notice)) {
            et.setText(notice);
        }
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mb;
                try {
                    // Blank, non-numeric or out-of-int-range input throws here and only shows the
                    // prompt. Input such as " 50 " is trimmed and saved as "50".
                    mb = Integer.parseInt(et.getText().toString().trim());
                } catch (NumberFormatException e) {
                    AppUtil.showTst(getApplicationContext(), "请输入提醒流量");
                    return;
                }
                CLBManager.saveNotice(TrafficNoticeActivity.this, String.valueOf(mb),
                        CLBManager.getNoticeTrafficTime(TrafficNoticeActivity.this));
                AppUtil.showTst(getApplicationContext(), "设置成功");
                finish();
            }
        });
    }
}
