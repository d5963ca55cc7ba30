/*
 * Setup screen that shows whether CLBManager reports a connection to the box and then moves on to
 * MainUI. initUI turns the isConnectBox answer into handler message 1 or 2. Those messages switch
 * the labels, icons and skip button and record isConnected for the click handler. A connectivity
 * receiver, registered in onCreate and unregistered in onDestroy, asks CLBManager to re-check
 * Wi-Fi and re-runs initUI one second later through message 3. Leaving for MainUI also finishes
 * every activity tracked in CLBApp.mActivities.
 */
package com.app.chonglangbao.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;

import java.util.LinkedList;

public class NetStatusActvity extends Activity implements View.OnClickListener {
    TextView description;
    Button next;
    Button jumpOver;
    ImageView icon_net_connected;
    ImageView icon_net_not_connected;
    private boolean isConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netstatus);
        initView();
        initReceiver();
        initUI();
    }

    /**
     * Message 1 shows the connected state, 2 the disconnected state and 3 repeats the check.
     * Because initUI posts instead of changing views itself, the first update runs after onCreate
     * returns.
     */
    private Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showConnected();
                    break;
                case 2:
                    showNotConnected();
                    break;
                case 3:
                    initUI();
                    break;
            }
        }
    };

    private void initUI() {
        if (CLBManager.instance(NetStatusActvity.this).isConnectBox()) {
            mUiHandler.sendEmptyMessage(1);
        } else {
            mUiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Shows the skip button and relabels next, which in this state opens the Wi-Fi picker instead
     * of continuing.
     */
    private void showNotConnected() {
        isConnected = false;
        description.setText("连接智树网络");
        next.setText("设置");
        icon_net_connected.setVisibility(View.GONE);
        icon_net_not_connected.setVisibility(View.VISIBLE);
        jumpOver.setVisibility(View.VISIBLE);
    }

    private void showConnected() {
        isConnected = true;
        // WifiManager supplies the SSID of the current connection for the label.
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifi = wm.getConnectionInfo();
        next.setText("完成");
        jumpOver.setVisibility(View.GONE);
        icon_net_connected.setVisibility(View.VISIBLE);
        icon_net_not_connected.setVisibility(View.GONE);
        description.setText("已连接" + wifi.getSSID());
    }

    private void initView() {
        description = (TextView) findViewById(R.id.description);
        next = (Button) findViewById(R.id.next);
        jumpOver = (Button) findViewById(R.id.jump_over);
        icon_net_connected = (ImageView) findViewById(R.id.icon_net_connected);
        icon_net_not_connected = (ImageView) findViewById(R.id.icon_net_not_connected);
        jumpOver.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    Intent intent;

    @Override
    public void onClick(View v) {
        // Skip always goes on to MainUI. Next goes on only in the connected state and otherwise
        // opens the system Wi-Fi picker; any connectivity change made there re-runs the check
        // through the receiver.
        switch (v.getId()) {
            case R.id.jump_over:
                // MainUI is started before clearPast finishes the tracked activities and before
                // this activity finishes.
                intent = new Intent(this, MainUI.class);
                startActivity(intent);
                clearPast();
                finish();
                break;
            case R.id.next:
                if (isConnected) {
                    intent = new Intent(this, MainUI.class);
                    startActivity(intent);
                    clearPast();
                    finish();
                } else {
                    //手机内置方法
                    intent = new Intent();
                    intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Each connectivity broadcast queues its own initUI one second after it arrives, so several
     * quick changes lead to several re-checks.
     */
    BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CLBManager.instance(getApplicationContext()).checkBoxWifi();
            mUiHandler.sendEmptyMessageDelayed(3, 1000);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initReceiver, which onCreate always calls, so each
        // instance unregisters exactly once.
        unregisterReceiver(myNetReceiver);
    }

    private void initReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(myNetReceiver, mFilter);
    }

    /**
     * Finishes each activity in CLBApp.mActivities, then replaces the list with a new empty one so
     * the finished activities are not finished again. On an empty list only the replacement
     * happens.
     */
    private void clearPast() {
        if (CLBApp.mActivities.size() > 0) {
            for (int i = 0; i < CLBApp.mActivities.size(); i++) {
                CLBApp.mActivities.get(i).finish();
            }
        }
        CLBApp.mActivities = new LinkedList<Activity>();
    }
}
