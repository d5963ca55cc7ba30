/*
 * Checks a new password and its confirmation, then prepares a reset request. Both fields must be
 * non-empty and equal, or a toast explains the problem and nothing else happens. The request
 * parameters take the phone and SMS code from the intent extras named by EXT_PHONE and
 * EXT_SMS_CODE, plus the SHA1 hash of the password. A progress dialog is then shown.
 */
package com.app.chonglangbao.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.utils.AppUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * 重置密码
 */
public class ResetPwdActivity extends HeaderPanelActivity {
	public static final String EXT_PHONE="phone";
	public static final String EXT_SMS_CODE="sms_code";
	static boolean isRegister;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ly_resetpwd);
	}

	public void onClick(View v) {
		EditText pwd=(EditText) findViewById(R.id.edit_pwd);
		EditText repwd=(EditText) findViewById(R.id.edit_repwd);
		if(TextUtils.isEmpty(pwd.getText())||TextUtils.isEmpty(repwd.getText())){
			Toast.makeText(getApplicationContext(), "请输入有效密码", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!pwd.getText().toString().equals(repwd.getText().toString())){
			Toast.makeText(getApplicationContext(), "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("mobile", getIntent().getStringExtra(EXT_PHONE));
        params.add("code", getIntent().getStringExtra(EXT_SMS_CODE));
        // Only the hash of the password goes into the parameters, never the plain text.
        params.add("pwd", HttpRequestManager.SHA1(pwd.getText().toString()));

        final ProgressDialog progressDialog = AppUtil.getProgressDialog(this);
        progressDialog.show();
        if(isRegister){

        }
	}
}
