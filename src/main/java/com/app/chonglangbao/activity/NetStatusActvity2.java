/*
 * Network status screen with a header back button that closes it. initUI maps CLBManager's
 * isConnectBox answer to handler message 1 or 2. A connectivity receiver asks CLBManager to
 * re-check Wi-Fi and re-runs initUI one second later through message 3. The connected state shows
 * the current SSID and hides the help image and the second description; the disconnected state
 * shows them. The next button opens the system Wi-Fi picker in either state, with a label that
 * depends on the state.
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
import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.HeaderPanel;

import java.util.LinkedList;

public class NetStatusActvity2 extends Activity implements View.OnClickListener {
    TextView description;
    TextView description2;
    Button next;
    ImageView image;
    ImageView icon_net_connected;
    ImageView icon_net_not_connected;
    private boolean isConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netstatus2);
        initView();
        initReceiver();
        initUI();
    }

    /**
     * Message 1 shows the connected state, 2 the disconnected state and 3 repeats the check. All
     * view changes go through this handler, including the first one from onCreate.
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
        if (CLBManager.instance(NetStatusActvity2.this).isConnectBox()) {
            mUiHandler.sendEmptyMessage(1);
        } else {
            mUiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Shows the help image and second description that showConnected hides, and labels next as a
     * prompt to connect.
     */
    private void showNotConnected() {
        isConnected = false;
        description.setText("未连接智树网络");
        next.setText("去连接智树网络");
        icon_net_connected.setVisibility(View.GONE);
        icon_net_not_connected.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);
        description2.setVisibility(View.VISIBLE);
    }

    private void showConnected() {
        isConnected = true;
        // WifiManager supplies the SSID of the current connection, which is appended to the
        // "connected" label.
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifi = wm.getConnectionInfo();
        next.setText("重设网络");
        icon_net_connected.setVisibility(View.VISIBLE);
        icon_net_not_connected.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        description2.setVisibility(View.GONE);
        description.setText("已连接" + wifi.getSSID());
    }

    /**
     * Header bar found in initView; its left view is the only back control this screen wires up.
     */
    HeaderPanel mHeaderPanel;

    private void initView() {
        mHeaderPanel = (HeaderPanel) findViewById(R.id.headerPanel);
        description2 = (TextView) findViewById(R.id.description2);
        image = (ImageView) findViewById(R.id.image);
        // The header's left view just closes this screen and starts nothing else.
        mHeaderPanel.getLeftView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        description = (TextView) findViewById(R.id.description);
        next = (Button) findViewById(R.id.next);
        icon_net_connected = (ImageView) findViewById(R.id.icon_net_connected);
        icon_net_not_connected = (ImageView) findViewById(R.id.icon_net_not_connected);
        next.setOnClickListener(this);
    }

    Intent intent;

    @Override
    public void onClick(View v) {
        // Both branches open the system Wi-Fi picker; only the button label set by showConnected
        // or showNotConnected differs. Coming back refreshes this screen only if a connectivity
        // broadcast arrives.
        switch (v.getId()) {
            case R.id.next:
                if (isConnected) {
                    intent = new Intent();
                    intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                    startActivity(intent);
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
     * Each connectivity broadcast asks CLBManager to re-check Wi-Fi and queues its own initUI one
     * second later, so several quick changes lead to several re-checks.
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

    private void clearPast() {
        if (CLBApp.mActivities.size() > 0) {
            for (int i = 0; i < CLBApp.mActivities.size(); i++) {
                CLBApp.mActivities.get(i).finish();
            }
        }
        CLBApp.mActivities = new LinkedList<Activity>();
    }
}
