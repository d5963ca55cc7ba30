/*
 * Keeps one shared sign-in state for the app: the current User, the Session and an isLogin flag.
 * It logs in by mobile and password, through the weixin or weibo callback endpoints, or with QQ
 * credentials, and it binds those accounts to a mobile number. Every request goes through the
 * shared HttpClientUtil. A successful login sets that client's token to the new session id and
 * saves the id in preferences. The password flow also saves the credentials that autoLogin
 * replays. Each login path records a tag under "LastLoginType", and afterBind and goMain later
 * read that tag. Call getUserManager with a Context first, because several methods have no Context
 * parameter and use the stored one.
 */
package com.app.chonglangbao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.QQLoginBean;
import com.app.chonglangbao.model.Session;
import com.app.chonglangbao.model.User;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.SingleToast;
import com.app.chonglangbao.utils.SingleToastLong;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

	/**
	 * The single instance, created lazily in getUserManager and never replaced afterwards.
	 */
	private static UserManager self;
	private User user;
	/**
	 * Set to true by every successful login or bind callback and to false by their failure
	 * branches and by logout; it starts as false, so isLogin() never unboxes a null.
	 */
	private Boolean isLogin = false;
	/**
	 * Context from the latest getUserManager call; autoLogin(String, ...), bindUser, goMain,
	 * afterBind and logout use it, so one of those calls must come first.
	 */
	Context context;
	/**
	 * Static, unlike user, and logout does not clear it; afterBind reads it to decide whether a
	 * bind can continue.
	 */
	private static Session session;
	
	public User getUser() {
		return user;
	}
	
	public Session getSession(){
		return session;
	}

	/**
	 * The class lock covers both creation and the context update; every call overwrites the stored
	 * context, so the most recent caller's context wins.
	 */
	public static UserManager getUserManager(Context c) {
		synchronized (UserManager.class) {
			if (self == null) {
				self = new UserManager();
			}
			self.context = c;
		}
		return self;
	}

	/**
	 * Replays the password login with the pair stored by backUp; if either saved value is empty,
	 * for example after logout removed them, nothing is sent and handler is never called.
	 */
	public void  autoLogin(Context c,AsyncHttpResponseHandler handler){
		SharedPreferences sp=AppUtil.getPreferences(c);
		String uname=sp.getString("acc", "");
		String pwd=sp.getString("pwd", "");
		if(!TextUtils.isEmpty(uname)&&!TextUtils.isEmpty(pwd)){
			// a re-login keeps the signed-in user's new-user mark until MainUI has shown it
			newLogin(c, user != null && user.is_new, uname, pwd, handler);
		}
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public void setSession(Session mSession){
		this.session = mSession;
	}

	public boolean isLogin() {
		return isLogin;
	}
	
	/**
	 * Stores the mobile and password under "acc" and "pwd"; commit writes them synchronously so
	 * autoLogin can read them right away.
	 */
	public static void backUp(Context c,String nickName,String pwd){
		SharedPreferences sp=AppUtil.getPreferences(c);
		sp.edit().putString("acc", nickName).putString("pwd", pwd).commit();
	}
	
	/**
	 * Keeps the session id under "token"; logout removes it again.
	 */
	public static void backupToken(Context c,String session_id){
		SharedPreferences sp=AppUtil.getPreferences(c);
		sp.edit().putString("token", session_id).commit();
	}

	public void updateUserInfo(Context c,HashMap map,JsonCallBack callBack){
		HttpClientUtil client=HttpClientUtil.getInstance(c);
		client.post(HttpRequestManager.getWCURL("/v1/users/update"), map, callBack);
	}
	
	public void modifyUserPsw(Context c,HashMap map,JsonCallBack callBack){
		HttpClientUtil client=HttpClientUtil.getInstance(c);
		client.post(HttpRequestManager.getWCURL("/v1/users/password/update"), map, callBack);
	}
	/**
	 * Same as the full overload with the new-user mark set to false.
	 */
	public void newLogin(final Context c,final String nickName,final String pwd,
			final AsyncHttpResponseHandler handler){
	    newLogin(c, false, nickName, pwd, handler);
	}
	public void newLogin(final Context c,final boolean isnew,final String nickName,final String pwd
			,final AsyncHttpResponseHandler handler){
		final HttpClientUtil client = HttpClientUtil.getInstance(c);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", nickName);
		map.put("password", pwd);
		// Clears the client token so the login request carries no earlier session; on success it
		// is replaced with the new session id.
		client.setToken(null);
		client.post(HttpRequestManager.getWCURL("/v1/users/login"), map, new JsonCallBack() {

			@Override
			public void onJSONResponse(boolean success, JSONObject response, Throwable throwable) {
				if (success) {
					// Credentials are saved only after the server accepts them, so autoLogin only
					// replays a pair that worked.
					backUp(c, nickName, pwd);
					JSONObject j = response.optJSONObject("user");
					JSONObject sess = response.optJSONObject("session");
					// When the response has no "user" object, user and session stay as they were,
					// yet isLogin below still becomes true.
					if (j != null) {
						user = new Gson().fromJson(j.toString(), User.class);
						// The mark comes from the caller, not from the response, unlike the
						// third-party login paths.
						user.is_new=isnew;
						session=new Gson().fromJson(sess.toString(), Session.class);
						backupToken(c,session.session_id);
						client.setToken(session.session_id);
						// Writes the "ZS" tag; afterBind treats any tag other than "QQ" or "WX" as
						// failure, so goMain does nothing after a password login.
						SharedPreferences sp=c.getSharedPreferences("LastLoginType", Context.MODE_PRIVATE);
						sp.edit().putString("LastLoginType", "ZS").commit();
					}
					isLogin = true;
					// Hands the raw response JSON to the handler as bytes with status 0.
					handler.onSuccess(0, null, response.toString().getBytes());
				} else {
					isLogin = false;
					if (handler != null) {
						// The message starts as an empty string, so the finally block always has a
						// non-null value; if "message" is missing, the handler gets empty bytes
						// with status 1.
						String message = "";
						try {
							message = response.getString("message");
						} catch (JSONException e) {
							e.printStackTrace();
						}finally{
							handler.onFailure(1, null,message.getBytes(), throwable);
						}
						
					}
				}
			}
		});
	}
	
	/**
	 * A null WBUid sends code to the weixin callback; otherwise code goes as access_token,
	 * together with uid, to the weibo callback.
	 */
	public void getDSFInfo(final Context context,String WBUid,String code,
			final AsyncHttpResponseHandler handler){
		final HttpClientUtil client=HttpClientUtil.getInstance(context);
		HashMap<String, Object> map=new HashMap<String, Object>();
		String Url;
		if(WBUid==null){
			map.put("code", code);
			Url=HttpRequestManager.getWCURL("/v1/users/weixin/callback");
		}else{
			map.put("access_token", code);
			map.put("uid", WBUid);
			Url=HttpRequestManager.getWCURL("/v1/users/weibo/callback");
		}
		// Cleared for the same reason as in newLogin, so the callback request is not sent with an
		// earlier session token.
		client.setToken(null);
		client.post(Url, map,new JsonCallBack() {
			
			@Override
			public void onJSONResponse(boolean success, JSONObject response, Throwable throwable) {
				if (success) {
					JSONObject j = response.optJSONObject("user");
					JSONObject sess = response.optJSONObject("session");
					if (j != null) {
						user = new Gson().fromJson(j.toString(), User.class);
						session=new Gson().fromJson(sess.toString(), Session.class);
						client.setToken(session.session_id);
						backupToken(context,session.session_id);
						// The new-user mark is read from the top-level "is_new" field of the
						// response and defaults to false.
						user.is_new=response.optBoolean("is_new", false);
						// The id is also kept under "lastWXSession", and the tag is "WX" whichever
						// endpoint was used; afterBind re-writes this key later.
						SharedPreferences lastWXSession=AppUtil.getPreferences(context);
						lastWXSession.edit().putString("lastWXSession", session.session_id).commit();
						SharedPreferences sp=context.getSharedPreferences("LastLoginType", Context.MODE_PRIVATE);
						sp.edit().putString("LastLoginType", "WX").commit();
						setUser(user);
						
					}
					AppUtil.showTst(context.getApplicationContext(), "微信登录成功");
					isLogin = true;
					// Both outcomes reach the handler with status 0 and no body, so callers can
					// only tell success from failure.
					handler.onSuccess(0, null, null);
				}else{
					AppUtil.showTst(context.getApplicationContext(), "微信登录失败");
					isLogin = false;
					handler.onFailure(0, null, null, null);
				}
			}
		});
	}
	
	/**
	 * Uses the same endpoint choice as getDSFInfo, but keeps the current token so the request goes
	 * out under the signed-in session, and it changes neither user, session nor isLogin.
	 */
	public void BindWX(final Context context,String WBUid,String code,
			final AsyncHttpResponseHandler handler){
		HttpClientUtil client=HttpClientUtil.getInstance(context);
		HashMap<String, Object> map=new HashMap<String, Object>();
		String Url;
		if(WBUid==null){
			map.put("code", code);
			Url=HttpRequestManager.getWCURL("/v1/users/weixin/callback");
		}else{
			map.put("access_token", code);
			map.put("uid", WBUid);
			Url=HttpRequestManager.getWCURL("/v1/users/weibo/callback");
		}
		
		
		client.post(Url, map,new JsonCallBack() {
			
			@Override
			public void onJSONResponse(boolean success, JSONObject response, Throwable throwable) {
				if(success){
					SingleToastLong.showToast(context, "微信绑定成功");
					handler.onSuccess(0, null, response.toString().getBytes());
				}else{
				     // When "message" is absent, the JSONException skips both toasts, but the
				     // handler below is still called with the fixed failure bytes and status 1.
				     String msg;
		             try {
		                 msg = response.getString("message");
		                 if(!TextUtils.isEmpty(msg)){
		                     SingleToastLong.showToast(context, ("微信绑定失败,"+msg));
		                 }else{
	                         SingleToastLong.showToast(context, "微信绑定失败");
		                 }
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }
					handler.onFailure(1, null, ("绑定失败").getBytes(), throwable);
				}
			}
		});
		
	}
	
	/**
	 * Puts the given session id on the shared client and posts an empty map to users/show; the
	 * reply goes straight to callback, and this manager's user and isLogin are left unchanged.
	 */
	public void autoLogin(String session,JsonCallBack callback){
		
		HttpClientUtil client=HttpClientUtil.getInstance(context);
		client.setToken(session);
		HashMap<String, Object> map=new HashMap<String, Object>();
		String Url=HttpRequestManager.getWCURL("/v1/users/show");
		client.post(Url, map,callback);
	}
	
	
	
	/**
	 * Asks the server to send a code to mobile; the request type sent is always "bind".
	 */
	public void getVerification(String mobile,boolean isRegister,Context context,JsonCallBack callBack){
		HttpClientUtil client=HttpClientUtil.getInstance(context);
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("mobile", mobile);
		map.put("type", "bind");
		client.post(HttpRequestManager.getWCURL("/v1/messages/send"), map, callBack);
	}
	
	public void checkVerification(String mobile,String code,Context conetext,JsonCallBack callBack){
		HttpClientUtil client=HttpClientUtil.getInstance(conetext);
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("mobile", mobile);
		map.put("code", code);
		// The server's verdict on the mobile and code pair goes straight to callBack.
		client.post(HttpRequestManager.getWCURL("/v1/messages/validate"), map, callBack);
	}
	
	public void registerUser(String mobile,String code,String psw,Context context,JsonCallBack callBack){
		HttpClientUtil client=HttpClientUtil.getInstance(context);
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("mobile", mobile);
		map.put("code", code);
		map.put("password", psw);
		// Posts the mobile, the verification code and the password; nothing in this manager
		// changes, and callBack gets the server reply.
		client.post(HttpRequestManager.getWCURL("/v1/users/register"), map, callBack);
	}
	
	public void resetPsw(String mobile,String code,String psw,Context context,JsonCallBack callBack){
		HttpClientUtil client=HttpClientUtil.getInstance(context);
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("code", code);
		map.put("mobile", mobile);
		// The new password goes under "new_password", not "password" as in registerUser.
		map.put("new_password", psw);
		client.post(HttpRequestManager.getWCURL("/v1/users/password/reset"), map, callBack);
	}
	
	
	public void uploadUserPortrait(File imageFile,Context context,JsonCallBack callBack){
		HttpClientUtil client=HttpClientUtil.getInstance(context);
		// Sends the image as a multipart part named "file"; the context is also passed to
		// postFile, which lets cancelRequest target the upload.
		client.postFile(HttpRequestManager.getWCURL("/v1/upload/image"), "file",imageFile, context, callBack);
	}
	
	public void cancelRequest(Context context,boolean mayInterruptIfRunning){
		// Cancels requests tied to context on the client inside the shared HttpClientUtil.
		HttpClientUtil.getInstance(context).getClient().cancelRequests(context,mayInterruptIfRunning);
	}
	
	/**
	 * Posts to the same endpoint as updateUserInfo but builds the map itself with fixed field
	 * names; null arguments go into the map as null values.
	 */
	public void refreshUserInfo(String nickName,String gender,String description,String avatr,String birthday,Context context,JsonCallBack callBack){
		HttpClientUtil client=HttpClientUtil.getInstance(context);
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("nickname", nickName);
		map.put("description", description);
		map.put("avatar", avatr);
		map.put("birthday", birthday);
		map.put("gender", gender);
		client.post(HttpRequestManager.getWCURL("/v1/users/update"), map, callBack);
	}
	
	/**
	 * Clears the flag, the user, the persisted cookies and the saved "acc", "pwd" and "token";
	 * session, the client token, lastQQSession, lastWXSession and LastLoginType stay as they are.
	 */
	public void logout(){
		isLogin=false;
		user=null;
		PersistentCookieStore cookieStore=new PersistentCookieStore(context);
		cookieStore.clear();
		AppUtil.getPreferences(context).edit().remove("acc").remove("pwd").remove("token").commit();
	}

	public void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
	public static boolean isPhone(String mobile){
		// An optional prefix 0, 86 or 17951, then 13, 14, 15, 17 or 18 plus one digit, then eight
		// digits; "13812345678" matches with no prefix, while "12812345678" fails at "12".
		String strPattern = "^(0|86|17951)?(13[0-9]|15[0-9]|17[0-9]|18[0-9]|14[0-9])[0-9]{8}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(mobile);
		return m.matches();
	}
	
	
	/**
	 * qq登陆的时候用
	 * @param context
	 * @param handler
	 */
	public void QQLogin(final Context context, JSONObject values, final AsyncHttpResponseHandler handler){
		Gson gson = new Gson();
		// The QQ SDK response is mapped through Gson into QQLoginBean, and its access_token is
		// sent to the server under "openkey".
		QQLoginBean bean = gson.fromJson(values.toString(), QQLoginBean.class);
		String openid = bean.getOpenid();
		String access_token = bean.getAccess_token();
		String pf = bean.getPf();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("openid",openid);
        map.put("openkey",access_token);
        map.put("pf",pf);
        final HttpClientUtil client=HttpClientUtil.getInstance(context);
        // Cleared like in newLogin, so the QQ callback request starts without an earlier session
        // token.
        client.setToken(null);
        client.post(HttpRequestManager.getWCURL("/v1/users/qq/callback"), map, new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean success, JSONObject response, Throwable throwable) {
                if(success){
					JSONObject j = response.optJSONObject("user");
					JSONObject sess = response.optJSONObject("session");
					if (j != null) {
						user = new Gson().fromJson(j.toString(), User.class);
						session=new Gson().fromJson(sess.toString(), Session.class);
						client.setToken(session.session_id);
						backupToken(context,session.session_id);
						// As in getDSFInfo, the new-user mark is the response's "is_new" field and
						// defaults to false.
						user.is_new=response.optBoolean("is_new", false);
						SharedPreferences lastQQSession=AppUtil.getPreferences(context);
						// The id is also kept under "lastQQSession" and the tag is set to "QQ",
						// the values afterBind checks.
						lastQQSession.edit().putString("lastQQSession", session.session_id).commit();
						SharedPreferences sp=context.getSharedPreferences("LastLoginType", Context.MODE_PRIVATE);
						sp.edit().putString("LastLoginType", "QQ").commit();
						setUser(user);			
					}
				    isLogin = true;
                    AppUtil.showTstShortTime(context.getApplicationContext(), "QQ登录成功");
					// Both outcomes reach the handler with status 0 and no body.
					handler.onSuccess(0, null, null);
                }else{
                    isLogin = false;
                    AppUtil.showTstShortTime(context.getApplicationContext(), "QQ登录失败");
					handler.onFailure(0, null, null, null);
                }

            }
        });

	}
	
	
	
	//  /v1/users/bind
	public void bindUser(String mobile, String code, String password,
			final AsyncHttpResponseHandler handler){
		 // The password is added only when it is non-empty, so an empty or null one sends only
		 // mobile and code.
		 HashMap<String, Object> map = new HashMap<String, Object>();
		 map.put("mobile",mobile);
		 map.put("code",code);
		 if(!TextUtils.isEmpty(password)){
		     map.put("password",password);
		 }
		// The stored context is used and the token is not cleared, so the bind goes out under the
		// current session, for example one from a QQ or weixin login.
		final HttpClientUtil client=HttpClientUtil.getInstance(context);
		client.post(HttpRequestManager.getWCURL("/v1/users/bind"), map, new JsonCallBack() {
            
            @Override
            public void onJSONResponse(boolean success, JSONObject response, Throwable throwable) {
                
                if(success){
                    JSONObject j = response.optJSONObject("user");
                    JSONObject sess = response.optJSONObject("session");
                    // The returned user and session replace the current ones; is_new is not set on
                    // this path.
                    if (j != null) {
                        user = new Gson().fromJson(j.toString(), User.class);
                        session=new Gson().fromJson(sess.toString(), Session.class);
                        client.setToken(session.session_id);
                        backupToken(context,session.session_id);
                    }
                    isLogin = true;
                    AppUtil.showTst(context, "绑定智树成功");
                    handler.onSuccess(0, null, null);
                    // Runs after handler.onSuccess, so the caller's success handling happens
                    // before MainUI may be started.
                    goMain(response);
                }else{
                    // str stays null when "message" is missing; TextUtils.isEmpty treats null as
                    // empty, so the plain failure toast is shown.
                    String str = null;
                    try {
                        str = response.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }    
                    isLogin = false;
                    if(!TextUtils.isEmpty(str)){
                        SingleToast.showToast(context, "绑定智树失败，"+str);
                    }else{
                        SingleToast.showToast(context, "绑定智树失败");
                    }
                    
                    handler.onFailure(0, null, null, null);
                }
                
            }
        });
	}
	/**
	 * Starts MainUI with the stored context only when afterBind reports success; on a false
	 * result, or when afterBind never calls back, nothing happens.
	 */
	private void goMain(JSONObject response){
	    
	    
	    afterBind(response, new JsonCallBack() {
            
            @Override
            public void onJSONResponse(boolean success, JSONObject response, Throwable throwable) {
                if(success){
                    Intent intent = new Intent(context, MainUI.class);
                    context.startActivity(intent);
                }
            }
        });
        
    }
	
/**
 * 绑定QQ的时候用	
 */
	public void QQBind(Context context, JSONObject values, final AsyncHttpResponseHandler handler){
		// Posts the same QQ callback as QQLogin, but keeps the current token and leaves user,
		// session and isLogin unchanged, so the account is bound to the signed-in user.
		Gson gson = new Gson();
		QQLoginBean bean = gson.fromJson(values.toString(), QQLoginBean.class);
		String openid = bean.getOpenid();
		String access_token = bean.getAccess_token();
		String pf = bean.getPf();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("openid",openid);
        map.put("openkey",access_token);
        map.put("pf",pf);
        final HttpClientUtil client=HttpClientUtil.getInstance(context);
        client.post(HttpRequestManager.getWCURL("/v1/users/qq/callback"), map, new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean success, JSONObject response, Throwable throwable) {
                if(success){
                	SingleToastLong.showToast(context, "QQ绑定成功");
                	handler.onSuccess(0, null, response.toString().getBytes());
                }else{
                     // As in BindWX, a missing "message" skips the toast, and the handler still
                     // gets the fixed failure bytes with status 1.
                     String msg;
                     try {
                         msg = response.getString("message");
                         if(!TextUtils.isEmpty(msg)){
                             SingleToastLong.showToast(context, ("QQ绑定失败"+msg));
                         }else{
                             SingleToastLong.showToast(context, "QQ绑定失败");
                         }
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }
                	
                	handler.onFailure(1, null, "绑定失败".getBytes(), throwable);
                }

            }
        });

	}
	
	/**
	 * Example: after QQLogin the tag is "QQ"; with session id "abc", "lastQQSession" becomes "abc"
	 * and the callback gets true. A "QQ" or "WX" tag without a session id never calls the
	 * callback, and any other tag, including "ZS" or none, calls it with false.
	 */
	public void afterBind(JSONObject response, JsonCallBack jsonCallBack){
	    SharedPreferences sp=context.getSharedPreferences("LastLoginType", Context.MODE_PRIVATE);
	    String  lastLoginType = sp.getString("LastLoginType", "");              
	    if("QQ".equals(lastLoginType)){
	        if(session!=null&&!TextUtils.isEmpty(session.session_id)){
	            SharedPreferences lastQQSession=AppUtil.getPreferences(context);
                lastQQSession.edit().putString("lastQQSession", session.session_id).commit();              
                jsonCallBack.onJSONResponse(true, null, null);
	        }
	    }else if("WX".equals(lastLoginType)){
	        if(session!=null&&!TextUtils.isEmpty(session.session_id)){
                SharedPreferences lastWXSession=AppUtil.getPreferences(context);
                lastWXSession.edit().putString("lastWXSession", session.session_id).commit();    
                jsonCallBack.onJSONResponse(true, null, null);
            }
	    }else{
	        jsonCallBack.onJSONResponse(false, null, null);
	    }
	}
	
}
