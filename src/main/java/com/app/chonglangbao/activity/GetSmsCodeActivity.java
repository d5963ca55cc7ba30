/*
 * Drives one phone form that either registers a new account or resets a password, chosen by the
 * static isRegister flag. getSmsCode checks the number and asks UserManager to send an SMS code.
 * doNext checks the number, the code and a 6–16 character alphanumeric password. It then verifies
 * the code with the server before calling registerUser or resetPsw. On success it saves the
 * credentials with UserManager.backUp, opens LoginActivity with them as extras and finishes.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.ui.EditDelText;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSmsCodeActivity extends HeaderPanelActivity {

	/**
	 * Static, so every instance shares it and it outlives the activity; false selects the
	 * password-recovery texts and the resetPsw request.
	 */
	static boolean isRegister = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ly_get_authcode);
		initViews();
	}

	private void initViews() {
		HeaderPanel tvHeaderPanel = (HeaderPanel) findViewById(R.id.headerPanel);
		Button btFindPSW = (Button) findViewById(R.id.btn_next);
		TextView tvNewPSW = (TextView) findViewById(R.id.tv_new_psd);
		// Only reset mode overrides the label, title and button texts; register mode keeps what
		// the layout defines.
		if (!isRegister) {
			tvNewPSW.setText(getString(R.string.tv_new_psw));
			tvHeaderPanel.setTitle(getString(R.string.tv_find_psw));
			btFindPSW.setText(getString(R.string.bt_find_psw));
		}

	}

	public void getSmsCode(View v) {
		EditDelText phone = (EditDelText) findViewById(R.id.edit_phone);
		if (TextUtils.isEmpty(phone.getText())) {
			Toast.makeText(getApplicationContext(), "请输入手机号码", Toast.LENGTH_SHORT)
					.show();

		} else {
			// Reached only for non-empty input, so an empty field gets its own toast instead of
			// the format error.
			if (!UserManager.isPhone(phone.getText().toString())) {
				AppUtil.showTst(getApplicationContext(), "亲，手机号码格式有误，请重新输入");
				return;
			}
			final Dialog progressDialog = createLoadingDialog(null);
			progressDialog.show();
			UserManager.getUserManager(GetSmsCodeActivity.this)
					.getVerification(phone.getText().toString(),
							isRegister,
							GetSmsCodeActivity.this, new JsonCallBack() {

								@Override
								public void onJSONResponse(boolean isSuccess,
										JSONObject data, Throwable error) {
									// Dismissed before branching so the loading dialog closes on
									// both success and failure.
									progressDialog.dismiss();
									if (isSuccess) {
										AppUtil.showTst(
												getApplicationContext(),
												"短信验证码已经发送，请注意查收");

									} else {
										try {
											// On failure the server's "message" field is shown; if
											// that key is absent the JSONException is only printed
											// and no toast appears.
											String msg = data
													.getString("message");
											AppUtil.showTst(
													getApplicationContext(),
													msg);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}

							});
		}

	}

	public void doNext(View view) {
		EditDelText phone = (EditDelText) findViewById(R.id.edit_phone);
		
		EditDelText code = (EditDelText) findViewById(R.id.edit_authcode);
		EditDelText psw = (EditDelText) findViewById(R.id.edit_psd);
		
		// Checks run in order phone, code, password, and the first failure returns before any
		// dialog or request, so at most one toast is shown.
		if (!UserManager.isPhone(phone.getText().toString())) {
			AppUtil.showTst(getApplicationContext(), "亲，手机号码格式有误，请重新输入");
			return;
		}
		
		if(TextUtils.isEmpty(code.getText())){
			Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT)
			.show();
			return;
		}
		
		final String pswValue=psw.getText().toString();
		// matches() needs the whole string to fit: "abc123" passes, "abc12" is too short, and
		// "abc_123" fails on the underscore.
		Pattern pat = Pattern.compile("[\\da-zA-Z]{6,16}");
		Matcher mat = pat.matcher(pswValue);
		if (!mat.matches()) {
			Toast.makeText(getApplicationContext(), "请输入6-16位字母或数字", Toast.LENGTH_SHORT)
			.show();
			return;
		}
		
		
		final String mobile=phone.getText().toString();
		final String validate=code.getText().toString();
		final Dialog progress = createLoadingDialog(null);
		progress.show();
		
		//验证短信验证是否能用
		UserManager.getUserManager(this).checkVerification(mobile, validate, this, new JsonCallBack() {
			
			@Override
			public void onJSONResponse(boolean isValid, JSONObject checkData,
					Throwable checkError) {
				// The register or reset request is sent only after the server accepts the code; a
				// rejected code ends here with its own toast.
				if(isValid){
					// 发送请求
					JsonCallBack callBack = new JsonCallBack() {

						@Override
						public void onJSONResponse(boolean isSuccess,
								JSONObject data, Throwable error) {
							progress.dismiss();
							if (isSuccess) {
								if (isRegister) {
									AppUtil.showTst(getApplicationContext(), "恭喜，注册成功");
								} else {
									AppUtil.showTst(getApplicationContext(),
											"恭喜，密码变更成功");
								}
								// Credentials are stored before LoginActivity starts, and the same
								// phone and password also travel in the bundle.
								UserManager.backUp(
										GetSmsCodeActivity.this, mobile, pswValue);
								Intent i = new Intent(GetSmsCodeActivity.this,
										LoginActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("phone", mobile);
								bundle.putString("password", pswValue);
								if (isRegister) {
									// The is_new flag is added only after a registration, never
									// after a password reset.
									bundle.putBoolean("is_new", true);
								}
								i.putExtras(bundle);
								startActivity(i);
								finish();
							} else {
								try {
									String result = data.getString("message");
									// A server reply equal to the invalid-parameter text is shown
									// as "phone number does not exist"; any other message is shown
									// unchanged.
									if ("无效参数".equals(result)) {
										AppUtil.showTst(
												getApplicationContext(),
												"手机号不存在");

									} else {
										AppUtil.showTst(
												getApplicationContext(), result);
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

					};
					// Both requests share the one callback, which reads isRegister again to pick
					// its toast and extras.
					if (isRegister) {
						// 注册

						UserManager.getUserManager(GetSmsCodeActivity.this)
								.registerUser(mobile, validate,pswValue,
										GetSmsCodeActivity.this, callBack);
					} else {
						// 找回密码
						UserManager.getUserManager(GetSmsCodeActivity.this)
								.resetPsw(mobile, validate,pswValue,
										GetSmsCodeActivity.this, callBack);
					}
				}else{
					// 短信验证错误
					progress.dismiss();
					AppUtil.showTst(getApplicationContext(), "亲，验证码错误");
					
				}
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child result of RESULT_OK closes this screen as well; other result codes leave it
		// open.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
}
