/*
 * Shows the points earned from a package payment and, on its button, returns the user to the main
 * screen. The point counts come from the launching intent. The button closes the main sliding menu
 * if it is open and posts a message. The handler then resets CLBApp.isRechargeOk, finishes every
 * activity in CLBApp.mActivities and this one, and switches the main menu to page 2.
 */
package com.app.chonglangbao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.chonglangbao.R;

/**
 * 流量套餐支付成功页面
 */
public class RechargeOkActivity extends HeaderPanelActivity{

    TextView point_msg;
    Button btn_upgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_ok);

        Bundle extras = getIntent().getExtras();
        String point = extras.getString("point");
        String total_point = extras.getString("total_point");

        // A missing or empty extra shows a padded 未知 placeholder instead.
        point = TextUtils.isEmpty(point)?" 未知 ":point;
        total_point = TextUtils.isEmpty(total_point)?" 未知 ":total_point;

        btn_upgrade = (Button)findViewById(R.id.btn_upgrade);
        point_msg = (TextView)findViewById(R.id.point_msg);
        point_msg.setText("获得" + point + "积分，共有" + total_point + "积分");

        btn_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CLBApp.mainUI.getSlidingMenu().isMenuShowing())
                    CLBApp.mainUI.getSlidingMenu().toggle();

                 // The handler runs the closing work after this click returns, on the same thread.
                 Message message=new Message();
                 message.arg1=1;
                 mHandler.sendMessage(message);
            }
        });
    }

    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 1:
                    CLBApp.isRechargeOk = 0;
                    if(CLBApp.mActivities.size()>0){
                        for(Activity act:CLBApp.mActivities) {
                            act.finish();
                        }
                    }
                    finish();
                    CLBApp.mainUI.getMainMenuFragment().switchPage(2);
                    break;
            }
        }
    };
}
