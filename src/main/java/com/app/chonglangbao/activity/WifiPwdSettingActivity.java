/*
 * Shows the box's current WiFi name and password from CLBManager and sends the edited values back
 * through setBoxNameAndPwd. The screen closes only when the box answers "ok".
 */
package com.app.chonglangbao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.R;

/**
 * 修改盒子的WiFi名称和密码
 */
public class WifiPwdSettingActivity extends HeaderPanelActivity {

    /**
     * Result callback for setBoxNameAndPwd; this screen treats only the exact string "ok" as
     * success.
     */
    public interface OnPswSetBack {
        void onResult(String result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_pwd_setting);
        final CLBManager manager = CLBManager.instance(this);
        final EditText etName = (EditText) findViewById(R.id.et_wifi_name);
        final EditText etPwd = (EditText) findViewById(R.id.et_wifi_pwd);
        etName.setText(manager.getWifiName());
        etPwd.setText(manager.getWifiPwd());
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, but the password is sent exactly as typed, spaces included.
                String name = etName.getText().toString().trim();
                String pwd = etPwd.getText().toString();
                // The UDP exchange runs on CLBManager's own thread; the callback comes on the UI thread.
                manager.setBoxNameAndPwd(WifiPwdSettingActivity.this, name, pwd, new OnPswSetBack() {
                    @Override
                    public void onResult(String result) {
                        // Any other result, null included, leaves the screen open so the user can
                        // try again.
                        if ("ok".equals(result)) {
                            finish();
                        }
                    }
                });
            }
        });
    }
}
