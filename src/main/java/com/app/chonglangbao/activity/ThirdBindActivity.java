/*
 * Binds a third-party login to a phone number verified by SMS. getSmsCode checks the phone number,
 * then asks UserManager for a code, passing isRegister; doNext checks the code and phone number,
 * then calls bindUser and closes the screen on success. A spinner covers each request and is
 * dismissed in every callback. onActivityResult also closes the screen when a started activity
 * returns RESULT_OK.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.ui.EditDelText;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 三方用户绑定页面
 *
 */
public class ThirdBindActivity extends HeaderPanelActivity {
    /**
     * Shared by all instances; when false, the header and button show the binding labels, and the
     * value also picks the kind of code requested.
     */
    static boolean isRegister = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_third_bind);
        initViews();
    }

    private void initViews() {
        HeaderPanel tvHeaderPanel = (HeaderPanel) findViewById(R.id.headerPanel);
        Button btNext = (Button) findViewById(R.id.btn_next);
        if (!isRegister) {
            tvHeaderPanel.setTitle(getString(R.string.tv_third_bind));
            btNext.setText(getString(R.string.bt_go_bind));
        }
    }

    public void getSmsCode(View v) {
        final EditDelText phone = (EditDelText) findViewById(R.id.edit_phone);
        // An empty number is checked before its format, so the two cases show different messages.
        if (TextUtils.isEmpty(phone.getText())) {
            Toast.makeText(getApplicationContext(), "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        } else if (!UserManager.isPhone(phone.getText().toString())) {
            AppUtil.showTst(getApplicationContext(), "亲，手机号码格式有误，请重新输入");
            return;
        }
        final Dialog progressDialog = createLoadingDialog(null);

        progressDialog.show();
        UserManager.getUserManager(this).getVerification(phone.getText().toString(), isRegister,
                ThirdBindActivity.this, new JsonCallBack() {
                    @Override
                    public void onJSONResponse(boolean isSuccess, JSONObject response,
                                               Throwable error) {
                        progressDialog.dismiss();
                        if (isSuccess) {
                            AppUtil.showTst(getApplicationContext(), "短信验证码已经发送，请注意查收");
                        } else {
                            try {
                                // A failure shows the server's "message" field; if that field is
                                // missing, the exception is only printed and no toast appears.
                                String msg = response.getString("message");
                                AppUtil.showTst(getApplicationContext(), msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }

    public void doNext(View v) {
        final EditDelText phone = (EditDelText) findViewById(R.id.edit_phone);
        EditDelText code = (EditDelText) findViewById(R.id.edit_authcode);
        // The whole trimmed code must be digits, so "1234" passes while "12a4" and an empty code
        // are rejected here.
        String reg = "^\\d+$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(code.getText().toString().trim());
        boolean b = m.find();
        if (!b) {
            Toast.makeText(getApplicationContext(), "智树绑定失败，无效的验证码", Toast.LENGTH_SHORT).show();
            return;
        } else if (!UserManager.isPhone(phone.getText().toString())) {
            AppUtil.showTst(getApplicationContext(), "亲，手机号码格式有误，请重新输入");
            return;
        } else if (TextUtils.isEmpty(code.getText())) {
            Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        String mobile = phone.getText().toString();
        String validate = code.getText().toString();
        final Dialog progress = createLoadingDialog(null);
        progress.show();
        // The third argument is always an empty string from this screen.
        UserManager.getUserManager(this).bindUser(mobile, validate, "",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Only a success response closes the screen; the spinner is dismissed
                        // afterwards.
                        finish();
                        progress.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failure only dismisses the spinner, so the user stays on the screen
                        // with no message.
                        progress.dismiss();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child activity that returns RESULT_OK closes this screen as well.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
