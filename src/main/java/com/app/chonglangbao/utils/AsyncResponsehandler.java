/*
 * Turns loopj HTTP callbacks into JsonCallBack calls. A successful body is RC4-decrypted with
 * fixed key bytes, unless needDecode is false, then parsed and passed on with success true.
 * Failures split two ways: network problems show a long toast and pass a null object, while server
 * error bodies are decrypted and parsed like successes. An error body carrying the session-expired
 * code also wipes the stored token, the UserManager login state and saved cookies before the
 * callback runs. Exceptions outside these cases are only printed, and the callback is never called
 * for them.
 */
package com.app.chonglangbao.utils;

import android.content.Context;
import android.util.Log;

import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.Session;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI层回调处理代理类 - 主要处理 HTTP请求回调
 */
public class AsyncResponsehandler extends AsyncHttpResponseHandler {

	private Context context;
	private JsonCallBack callback;
	private boolean needDecode;

	/**
	 * The two-argument form always decrypts response bodies.
	 */
	public AsyncResponsehandler(JsonCallBack callback, Context context) {
		this.callback = callback;
		this.context = context;
		this.needDecode = true;
	}

	public AsyncResponsehandler(JsonCallBack callback, boolean needDecode,
			Context context) {
		this.callback = callback;
		this.context = context;
		this.needDecode = needDecode;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			JSONObject jsonObject = null;
			if (needDecode) {
				RC4 rc4 = new RC4("RC4_KEY_PLACEHOLDER".getBytes("UTF-8"));
				// Decrypted bytes become text in the platform default charset, whereas plain
				// bodies are read as UTF-8.
				String src = new String(rc4.decrypt(responseBody));
				jsonObject = new JSONObject(src);
			} else {
				String json = new String(responseBody, "UTF-8");
				jsonObject = new JSONObject(json);
			}

			if (null != jsonObject) {
				callback.onJSONResponse(true, jsonObject, null);
			}
		} catch (Exception e) {
			// A parse failure, or any exception with a null body, gives a failure callback
			// carrying a built message object. Other exceptions reach no callback.
			if (e instanceof JSONException || responseBody == null) {
				String temp = " {\"message\": \"网络连接超时，请确认网络后重试...\"}";
				try {
					JSONObject jsonObject = new JSONObject(temp); 
					callback.onJSONResponse(false, jsonObject, e);
				} catch (JSONException e1) { 
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		String errMsg = "";
		if (error != null && error.getMessage() != null)
			errMsg = error.getMessage();
		try {
			if (error instanceof TimeoutException
					|| (error instanceof ConnectTimeoutException)
					|| (errMsg.contains("UnknownHostException")) || responseBody == null) {
				SingleToastLong.showToast(context.getApplicationContext(),
						"网络连接超时，请确认网络后重试...");
				callback.onJSONResponse(false, null, error);
			} else {

				// Error bodies are always treated as encrypted, whatever needDecode says.
				RC4 rc4 = new RC4("RC4_KEY_PLACEHOLDER".getBytes("UTF-8"));
				String str = new String(rc4.decrypt(responseBody));
				JSONObject jsonObject = new JSONObject(str);
				// 登录已过期：清除登录状态
				if (jsonObject.optInt("code") == 31101) {
					// Clears the stored token, the user and the login flag, then replaces the
					// session with one whose id is empty and empties the persistent cookie store,
					// all before the caller is told.
					AppUtil.getPreferences(context).edit().remove("token")
							.commit();
					SingleToastLong.showToast(context, "登录已过期，请重新登录");
					UserManager user = UserManager.getUserManager(context);
					user.setIsLogin(false);
					user.setUser(null);
                    Session session = new Session();
                    session.session_id = "";
					user.setSession(session);
					PersistentCookieStore cookieStore = new PersistentCookieStore(
							context);
					cookieStore.clear();
				}
				if (jsonObject != null) {
					callback.onJSONResponse(false, jsonObject, error);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFinish() {
		super.onFinish();
		Log.i("ninedau", "onFinish");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("ninedau", "onStart");
	}

	@Override
	public void onUserException(Throwable error) {
		super.onUserException(error);
		Log.i("ninedau", "onUserException");
	}

}
