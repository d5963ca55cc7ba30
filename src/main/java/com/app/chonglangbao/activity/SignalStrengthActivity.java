/*
 * Shows the box's signal quality, carrier and connection state in three text views, all read once
 * from CLBManager when the screen is created.
 */
package com.app.chonglangbao.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.R;

public class SignalStrengthActivity extends HeaderPanelActivity {
    TextView tv_service_provider;

    TextView tv_connect_state;

    TextView tv_signal_strength;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signal_strength);
        
        initView();
        
        initData();
        
    }
    private void initView() {
        tv_service_provider = (TextView) findViewById(R.id.tv_service_provider);
        tv_connect_state = (TextView) findViewById(R.id.tv_connect_state);
        tv_signal_strength = (TextView) findViewById(R.id.tv_signal_strength);
    }

    private void initData() {
        int signalStrength = CLBManager.instance(this).getSignalStrength();
        
        // Only the magnitude is graded: under 68 is 优, under 90 良, under 100 中, under 110 差, and
        // 110 or more 无信号. A reading of -75 gives 75 and shows 良.
        int abs = Math.abs(signalStrength);
        
        if (abs < 68) {
            tv_signal_strength.setText("优");
        } else if(abs < 90) {
            tv_signal_strength.setText("良");
        } else if (abs < 100){
            tv_signal_strength.setText("中");
        } else if (abs < 110) {
            tv_signal_strength.setText("差");
        } else {
            tv_signal_strength.setText("无信号");
        }
        
        if ("success".equals(CLBManager.instance(this).getServiceProvider())) {
            tv_service_provider.setText("中国联通");
        }
        tv_service_provider.setText("中国联通");
        
        // The connection state is read once here and is not refreshed while the screen stays open.
        tv_connect_state.setText(CLBManager.instance(this).isConnectBox()?"已连接":"未连接");
    }
}
