/*
 * Logs in with phone and password through UserManager. On success it opens the guide on first use,
 * or MainUI otherwise, in a fresh task. Phone and password may arrive as intent extras; they then
 * fill the fields and the login starts without a tap. One loading dialog covers each request and
 * is dismissed on either outcome.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.model.User;
import com.app.chonglangbao.utils.AppUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * 手机号+密码登录. After registering or resetting, GetSmsCodeActivity hands over the phone and
 * password it used, and the login runs at once with them.
 */
public class LoginActivity extends HeaderPanelActivity implements View.OnClickListener {

    private EditText etPhone;
    private EditText etPwd;
    /**
     * Created once in onCreate and reused for every attempt; onDestroy dismisses it in case a
     * request is still pending.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
        progressDialog = createLoadingDialog(null);
        String phone = getIntent().getStringExtra("phone");
        String pwd = getIntent().getStringExtra("password");
        etPhone.setText(phone);
        etPwd.setText(pwd);
        // Both extras must be non-empty for the automatic login. With only one, the field is
        // filled and the user must tap login.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
            login();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        } else if (v.getId() == R.id.tv_forget_pwd) {
            // Static flag on GetSmsCodeActivity; it is set before startActivity so the new screen
            // already sees false.
            GetSmsCodeActivity.isRegister = false;
            startActivity(new Intent(this, GetSmsCodeActivity.class));
        }
    }

    private void login() {
        String phone = etPhone.getText().toString().trim();
        // Only the phone is trimmed; spaces in the password are sent as typed.
        String pwd = etPwd.getText().toString();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)) {
            AppUtil.showTst(getApplicationContext(), "请输入手机号码和密码");
            return;
        }
        progressDialog.show();
        // is_new is false when the intent carries no such extra.
        UserManager.getUserManager(this).newLogin(this, getIntent().getBooleanExtra("is_new", false),
                phone, pwd, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        progressDialog.dismiss();
                        User.loginType = "ZS";
                        setResult(RESULT_OK);
                        // FirstUse defaults to true, so a device that never stored the flag is
                        // sent to the guide.
                        boolean firstUse = getSharedPreferences("FirstUse", Context.MODE_PRIVATE)
                                .getBoolean("FirstUse", true);
                        // A new task, so a login chooser left below (when coming from
                        // GetSmsCodeActivity) goes too.
                        startActivity(new Intent(LoginActivity.this, firstUse ? GuideUseActivity.class : MainUI.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();
                        // A null or empty response body falls back to the generic failure text.
                        String msg = bytes == null ? "" : new String(bytes);
                        AppUtil.showTst(getApplicationContext(), TextUtils.isEmpty(msg) ? "登录失败" : msg);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }
}
