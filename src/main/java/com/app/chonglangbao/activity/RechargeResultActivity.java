/*
 * Shows the payment result screen and sets the header title to the success text only when the
 * payResult extra is true. A missing extra reads as false and leaves the layout's own title.
 */
package com.app.chonglangbao.activity;

import android.os.Bundle;

import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.HeaderPanel;

public class RechargeResultActivity extends HeaderPanelActivity{
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_result);
        
        Bundle extras = getIntent().getExtras();
        boolean payResult = extras.getBoolean("payResult");
        
        if (payResult) {
            initView();
        }
    }

    private void initView() {
        HeaderPanel headerPanel = (HeaderPanel) findViewById(R.id.headerPanel);
        headerPanel.setTitle("支付成功");
    }
}
