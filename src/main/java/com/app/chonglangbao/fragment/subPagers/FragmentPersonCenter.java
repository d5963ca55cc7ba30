/*
 * Builds and runs the personal-center screen. A user-info layout is inflated once, filled from the
 * stored user or from preferences, and each row click is routed to another activity, an edit
 * screen, or a WeChat/QQ bind or unbind flow. To change the avatar, the image-source dialog leads
 * through Crop (via onEditComplete and handleCrop) to UploadUserPortrait. That method shows a
 * loading dialog and posts MSG_UPDATE_USER_PORTRAIT to mHandler. The handler uploads the file, and
 * on success posts MSG_REFRESH_USER_INFO with the new URL, which refreshUserInfo sends to the
 * profile API. The server's bind list sets two label texts, and those texts decide whether a later
 * click binds or unbinds.
 */
package com.app.chonglangbao.fragment.subPagers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.activity.CLBApp;
import com.app.chonglangbao.activity.EditActivity;
import com.app.chonglangbao.activity.FavorableActivity;
import com.app.chonglangbao.activity.FlowRebBagActivity;
import com.app.chonglangbao.activity.GameH5CommonActivity;
import com.app.chonglangbao.activity.MainCardSettingActivity;
import com.app.chonglangbao.activity.MainLoginActivity;
import com.app.chonglangbao.activity.MyPointsActivity;
import com.app.chonglangbao.activity.OrderH5Activity;
import com.app.chonglangbao.activity.TrafficCardManagerActivity;
import com.app.chonglangbao.inter.EditUserCallBack;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.ThirdBindBean;
import com.app.chonglangbao.model.User;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.ui.MarqueeTextView;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.CropHelper;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.OSUtils;
import com.app.chonglangbao.utils.QQUtil;
import com.app.chonglangbao.utils.SingleToast;
import com.app.chonglangbao.utils.SingleToastLong;
import com.app.chonglangbao.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.soundcloud.android.crop.Crop;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面
 * 
 */
public class FragmentPersonCenter extends BaseTagPage implements View.OnClickListener,EditUserCallBack {
	private static final String TAG="TAG";
    private DisplayImageOptions options;
	/**
	 * Passed as the "type" extra to EditActivity; onEditComplete also treats a resultCode equal to
	 * MODIFY_NAME (1) as a finished nickname edit, which cannot collide with RESULT_OK (-1).
	 */
	public final static int MODIFY_NAME = 1;
	public final static int MODIFY_PSW = 2;

	private TextView name;
	private TextView id;
	private TextView avatar;
	private TextView tv_orders;
	private TextView tv_points;


	private TextView tv_address;
	private LinearLayout ll_reset_psw;
	private LinearLayout ll_WX_bind;
	private LinearLayout ll_QQ_bind;
	private TextView tv_WX_Bind_state;
	//QQ
	public static Tencent mTencent;
	private TextView tv_QQ_Bind_state;
	private TextView tv_gifts;
	/**
	 * Static so getAvatar can return it without an instance; each construction of this page
	 * overwrites it with the newly inflated view.
	 */
	public static ImageView img_avatar;
	private LinearLayout ll_favorable;
	private LinearLayout ll_traffic_manager;
	private MarqueeTextView tv_main_card_state;
	private LinearLayout ll_main_card_set;
	private LinearLayout ll_flow_redbag;
	private LinearLayout ll_redbag_test;
	/**
	 * 处理消息的handler
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//处理刷新用户信息消息
			 if (msg.what == MSG_REFRESH_USER_INFO) {
				// obj is the full-size "url" string taken from the upload response in
				// handleUploadUserPortrait.
				String avatr = (String)msg.obj;
				refreshUserInfo(avatr);
			}
			 else if(msg.what == MSG_UPDATE_USER_PORTRAIT){
				//处理上传用户头像消息，消息内容可能是Uri或Bitmap
				if (msg.obj instanceof Bitmap) {
					handleUploadUserPortrait((Bitmap) msg.obj);
				} else {
					Uri uri = (Uri)msg.obj;
					handleUploadUserPortrait(uri);
				}
			}
		}
	};
	//刷新用户资料的消息
	private static final int MSG_REFRESH_USER_INFO = 2;
	//用户头像上传的消息
	private static final int MSG_UPDATE_USER_PORTRAIT = 1;
	/**
	 * Package id passed to AppUtil.isApkInstalled in bindQQ to see whether the QQ client is
	 * present.
	 */
	static String packageName = "com.tencent.mobileqq";
	static String WXpackageName = "com.tencent.mm";
	public static ImageView getAvatar() {
		return img_avatar;
	}
	/**
	 * Created lazily by the first UploadUserPortrait call and reused afterwards; the upload and
	 * profile-refresh callbacks dismiss it.
	 */
	private Dialog mLoadingDialog = null;
	private UserManager manager;
	/**
	 * Field initializers run after super(mainUI) returns, so this inflation relies on mMainUI
	 * already being usable at that point; the view is inflated only once per page instance.
	 */
	View userInfos = View.inflate(mMainUI, R.layout.fragment_user_info_edit, null);
	HeaderPanel mHeaderPanel = (HeaderPanel) userInfos.findViewById(R.id.headerPanel);

	/**
	 * The header's left button opens or closes the main sliding menu; init then binds the rest of
	 * the layout.
	 */
	public FragmentPersonCenter(MainUI mainUI) {
		super(mainUI);
		//左上角按钮响应
		mHeaderPanel.getLeftView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMainUI.getSlidingMenu().toggle();
			}
		});
		this.init();
	}

	/**
	 * Creates the QQ SDK instance, binds views and listeners, fills the header from the user or
	 * from preferences, and then starts three asynchronous refreshes.
	 */
	private void init() {
		mTencent=Tencent.createInstance("YOUR_QQ_APP_ID", CLBApp.globleContext);
		this.options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		// Publishes this page and several of its views through static CLBApp fields so code
		// outside this class can reach them.
		CLBApp.fp = this;
		this.name = (TextView) userInfos.findViewById(R.id.nickname);
		CLBApp.nickName = name;

		this.tv_orders = (TextView)userInfos.findViewById(R.id.tv_orders);
		this.tv_points = (TextView)userInfos.findViewById(R.id.tv_points);

		this.ll_reset_psw = (LinearLayout) userInfos.findViewById(R.id.ll_reset_psw);
		this.tv_WX_Bind_state = (TextView)userInfos.findViewById(R.id.tv_WX_Bind_state);
		this.tv_QQ_Bind_state = (TextView)userInfos.findViewById(R.id.tv_QQ_Bind_state);
		this.ll_WX_bind = (LinearLayout)userInfos.findViewById(R.id.ll_WX_bind);
		this.ll_QQ_bind = (LinearLayout)userInfos.findViewById(R.id.ll_QQ_bind);

		this.ll_favorable = (LinearLayout)userInfos.findViewById(R.id.ll_favorable);
		this.ll_traffic_manager = (LinearLayout)userInfos.findViewById(R.id.ll_traffic_manager);
		this.ll_main_card_set = (LinearLayout)userInfos.findViewById(R.id.ll_main_card_set);
		this.tv_main_card_state = (MarqueeTextView)userInfos.findViewById(R.id.tv_main_card_state);
		this.ll_flow_redbag = (LinearLayout)userInfos.findViewById(R.id.ll_flow_redbag);
		this.ll_redbag_test = (LinearLayout)userInfos.findViewById(R.id.ll_redbag_test);

		this.avatar = (TextView) userInfos.findViewById(R.id.avatar);
		this.img_avatar = (ImageView) userInfos.findViewById(R.id.img_avatar);
		// 153 of 255 shows the avatar at about 60% opacity.
		img_avatar.setImageAlpha(153);
		CLBApp.userHeader = img_avatar;
		this.id = (TextView) userInfos.findViewById(R.id.tv_mobile);
		CLBApp.userMibile = id;

		this.avatar.setOnClickListener(this);
		this.name.setOnClickListener(this);
		this.tv_orders.setOnClickListener(this);
		this.tv_points.setOnClickListener(this);
		this.ll_reset_psw.setOnClickListener(this);
		this.ll_WX_bind.setOnClickListener(this);
		this.ll_QQ_bind.setOnClickListener(this);
		this.ll_favorable.setOnClickListener(this);
		this.ll_flow_redbag.setOnClickListener(this);
		this.ll_redbag_test.setOnClickListener(this);
		this.ll_traffic_manager.setOnClickListener(this);
		this.ll_main_card_set.setOnClickListener(this);
		// Logout needs confirmation: the dialog calls onLogout only when its callback reports a
		// positive answer.
		userInfos.findViewById(R.id.btn_logout).setOnClickListener(
				new View.OnClickListener(){
		
					@Override
					public void onClick(View v) {
						//退出登录前弹出确认对话框
						MyCustomDialog dialog = new MyCustomDialog(mMainUI,"提示","您确认要退出登录吗？",
								new MyCustomDialog.OnCustomDialogListener(){
			
							@Override		
							public void back(boolean suc,String name) {
								if(suc){
									onLogout();
								}
							}
						});
						dialog.show();
					}
			
				});
		
		manager=UserManager.getUserManager(mMainUI);
		User user=manager.getUser();
		if(user!=null){
			//展示出用户的自定义头像
			if(user.small_avatar!=null&&!user.small_avatar.equals("")){
				ImageLoader.getInstance().displayImage(user.small_avatar, img_avatar, options);
			}
            //对用户昵称进行展示
            name.setText(user.getDisplayName());
            //对用户的手机号码进行展示
            if(user.mobile!=null&&!user.mobile.equals("")){
                id.setText(user.mobile);
            }
        }
		//如果为空则为初始为空的情况
		else{
			File path = Environment.getExternalStorageDirectory();
			File f = new File(path,"tecroll_avatar.jpg");
			String imagePath = f.getPath();
			User temp_user=new User();
			String imageUrl = ImageDownloader.Scheme.FILE.wrap(imagePath);
			temp_user.small_avatar=imageUrl;

			//对用户昵称进行展示
			name.setText(AppUtil.getPreferences(mMainUI).getString("nickname",""));
			//对用户的手机号码进行展示
			id.setText(AppUtil.getPreferences(mMainUI).getString("acc","未登录"));
			ImageLoader.getInstance().displayImage(temp_user.small_avatar, img_avatar, options);
		}

		// Bind states are requested first, then MainUI is told an update is coming, then the
		// welfare check runs on its own thread.
		getBindedThird();//调用获取用户绑定信息的接口
		mMainUI.beforeUpdateUser();
		checkRedBagDate();
	}


	/**
	 * 查询福利活动，有活动且用户已绑定手机号码时打开活动页面
	 */
	private void checkRedBagDate() {
		// The blocking HttpClient call runs on a worker thread. The connection manager is shut
		// down after the try block, so it closes whether the request succeeded or threw.
		new Thread() {

			@Override
			public void run() {
				String token = AppUtil.getPreferences(mMainUI).getString("token", "");
				// A missing token is sent as an empty userToken parameter.
				String wcurl = HttpRequestManager.getWCURL("/Service/welfare?userToken="+token);
				HttpGet httpGet = new HttpGet(wcurl);
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse response = httpClient.execute(httpGet);
					response.getEntity();
					// showResponseResult runs on this worker thread, so any activity it starts is
					// launched from here.
					showResponseResult(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				httpClient.getConnectionManager().shutdown();
			}
		}.start();
	}

	/**
	 * 处理服务器的响应结果（将输入流转化成字符串）
	 * @param response
	 *            服务器的响应结果
	 */
	private void showResponseResult(HttpResponse response) {
		// The mobile number is read before the body is parsed; the activity opens only when it is
		// non-empty.
		User user = UserManager.getUserManager(mMainUI).getUser();
		String mobile = user.mobile;
		if(response != null){

			HttpEntity httpEntity = response.getEntity();

			try {
				//获得返回结果所关联的流,并获取流中的信息
				InputStream inputStream = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String str = "";
				// Lines are joined without separators, which does not affect JSON parsing.
				for(String s = reader.readLine();s!=null;s = reader.readLine()){
					str += s;
				}
				JSONObject jsonObject = new JSONObject(str);
				String type = jsonObject.getString("msg");
				// For example, a body {"msg":"success"} with mobile set to a non-empty number
				// opens GameH5CommonActivity; any other msg, a missing key, or bad JSON does
				// nothing (the exception is only printed).
				if("success".equals(type) && !TextUtils.isEmpty(mobile)){
					Intent intent = new Intent(mMainUI,GameH5CommonActivity.class);
					mMainUI.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取当前用户绑定的第三方信息
	 */
	public void getBindedThird() {
		// Called at startup, after every unbind response, after QQ bind results, and from
		// BaseUiListener. The response is turned back into a string and parsed by Gson into
		// ThirdBindBean; on failure the labels keep their current text.
		String token = AppUtil.getPreferences(mMainUI).getString("token", "");
		CLBManager.instance(mMainUI).getThirdBind(token, new JsonCallBack() {
			@Override
			public void onJSONResponse(boolean success, JSONObject response, Throwable error) {
				if (success) {
					Gson gson = new Gson();
					String s = String.valueOf(response);
					ThirdBindBean thirdBindBean = gson.fromJson(s, ThirdBindBean.class);
					updateThirdByBean(thirdBindBean);
				}
			}
		});
	}

	/**
	 * 更新第三方绑定信息的安全状态
	 * @param thirdBindBean
	 */
	private void updateThirdByBean(ThirdBindBean thirdBindBean) {
		//解析服务器返回的json字符串
		List<ThirdBindBean.BindsEntity> list = thirdBindBean.getBinds();
		//如果list为空，表明该用户没有绑定任何第三方
		if (list.size()==0){
			// The rule uses the entry count: 0 marks both labels unlinked, 1 links only the
			// matching service, and 2 or more marks both linked. onClick later reads these exact
			// texts.
			tv_WX_Bind_state.setText("未关联");
			tv_QQ_Bind_state.setText("未关联");
			//绑定了一个第三方，根据不同的具体情况进行判断
		}else if (list.size()==1){
			// Only the type "weixin" marks WeChat; any other single type marks QQ. For example,
			// [{type:"qq"}] gives WeChat 未关联 and QQ 已关联.
			String type = list.get(0).getType();
			if ("weixin".equals(type)){
				tv_WX_Bind_state.setText("已关联");
				tv_QQ_Bind_state.setText("未关联");
			}else {
				tv_QQ_Bind_state.setText("已关联");
				tv_WX_Bind_state.setText("未关联");
			}
			//两个第三方都绑定了
		}else {
			tv_WX_Bind_state.setText("已关联");
			tv_QQ_Bind_state.setText("已关联");
		}
	}

	/**
	 * Runs each time the page loads. userInfos is inflated only once, so it is removed from any
	 * previous parent before it is added to fl_content. removeAllViewsInLayout clears that parent
	 * without requesting a layout pass.
	 */
	@Override
	/**
	 * 设置界面载入时的行为
	 */
	public void initData() {
		super.initData();		
		ViewGroup p = (ViewGroup) userInfos.getParent();
		if (p != null) {
			p.removeAllViewsInLayout();
		}
		fl_content.addView(userInfos);

		//实现设置主卡的展示
		SharedPreferences preferences = mMainUI.getSharedPreferences("mainssid",  Context.MODE_PRIVATE);
		String sp_MainCard = preferences.getString("mainssid", "");
		String mainssidalias = preferences.getString("mainssidalias", "");
		//从SharedPersistences中获取到主卡信息
		if (TextUtils.isEmpty(sp_MainCard)){
			tv_main_card_state.setText("未设置");
		}else if (TextUtils.isEmpty(mainssidalias)){
			tv_main_card_state.setText(sp_MainCard);
		}else {
			tv_main_card_state.setText(sp_MainCard + "("+mainssidalias+")");
		}
	}
	
	/**
	 * Resends the current nickname, gender, description and birthday with the new avatar URL. On
	 * success it updates the in-memory user and sets MainUI.isUpdate.
	 */
	private void refreshUserInfo(String avatar) {
		UserManager userManager=UserManager.getUserManager(mMainUI); 
		User user_temp=userManager.getUser();
		userManager.refreshUserInfo(user_temp.nickname,
				user_temp.gender, user_temp.description, avatar,
				user_temp.birthday, mMainUI, new JsonCallBack(){
					@Override
					public void onJSONResponse(boolean success, JSONObject response, Throwable error) {
						if(mLoadingDialog!=null){
							mLoadingDialog.dismiss();
						}
						String small_avatar=null;
						String userAvatar=null;
						if(success){
							try{
								// If "small_avatar" is missing, the exception skips the "avatar"
								// read, so userAvatar stays null and the failure toast is shown.
								small_avatar=response.getString("small_avatar");
								userAvatar=response.getString("avatar");
							}
							catch(Exception e){
								
							}
						}
						if(userAvatar == null){ 
							Toast.makeText(mMainUI.getApplicationContext(), 
									R.string.user_portrait_uploadi_failure,
									Toast.LENGTH_SHORT).show();
						}else{
							UserManager.getUserManager(mMainUI).getUser().avatar=userAvatar;
							UserManager.getUserManager(mMainUI).getUser().small_avatar=small_avatar;
							Toast.makeText(mMainUI.getApplicationContext(),
									R.string.user_portrait_uploadi_success,
									Toast.LENGTH_SHORT).show();
							MainUI.isUpdate=true;
						}
					}});
	}
	
	/**
	 * The Uri is turned into a File through java.net.URI, which works only for file: URIs; a bad
	 * URI syntax shows the invalid-image toast, while other exceptions are only printed.
	 */
	private void handleUploadUserPortrait(Uri cropImageUri) {
		try{
			File imageFile = new File(new URI(cropImageUri.toString()));
			UserManager userManager = UserManager.getUserManager(mMainUI);
			userManager.uploadUserPortrait(imageFile,
					mMainUI, new JsonCallBack(){
				@Override
				public void onJSONResponse(boolean success, JSONObject response, Throwable error) {
					boolean result = false;
					if(success && response != null){
						try{
							// Both "url" and "s_url" must be present. A missing key throws
							// JSONException, result stays false, and the failure branch runs. Only
							// url goes on to refreshUserInfo.
							String url = response.getString("url");
							String smallUrl = response.getString("s_url");
							Message msg = Message.obtain(mHandler, MSG_REFRESH_USER_INFO, url);
							msg.sendToTarget();
							result = true;
							// refreshUserInfo's callback dismisses the same dialog again;
							// dismissing a dialog that is not showing has no effect.
							mLoadingDialog.dismiss();
						}catch(JSONException e){
						}
					}
					if(!result){
						if(mLoadingDialog != null){
							mLoadingDialog.dismiss();
						}
						Toast.makeText(mMainUI.getApplicationContext(), 
								R.string.user_portrait_uploadi_failure,
								Toast.LENGTH_SHORT).show();
					}

				}
			});
		}catch(URISyntaxException e){
			Toast.makeText(mMainUI.getApplicationContext(), R.string.invald_image, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**裁剪之后的处理逻辑**/
	private void handleUploadUserPortrait(Bitmap bitmap) {
		// Writes the bitmap as an 80-quality JPEG to tecroll_avatar.jpg in the external storage
		// root, replacing the previous one (the file init falls back to), and then uploads that
		// file. Any exception up to queuing the upload dismisses the dialog and shows the
		// invalid-image toast.
		try{
			File path = Environment.getExternalStorageDirectory();
			File imageFile = new File(path,"tecroll_avatar.jpg");
			if(imageFile != null){
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
				bitmap.compress(Bitmap.CompressFormat.JPEG,80,bos);
				bos.flush();
				bos.close();
			}
			UserManager userManager = UserManager.getUserManager(mMainUI);
			userManager.uploadUserPortrait(imageFile,
					mMainUI, new JsonCallBack(){
				@Override
				public void onJSONResponse(boolean success, JSONObject response, Throwable error) {
					boolean result = false;
					if(success && response != null){
						try{
							String url = response.getString("url");
							String smallUrl = response.getString("s_url");
							Message msg = Message.obtain(mHandler, MSG_REFRESH_USER_INFO, url);
							msg.sendToTarget();
							result = true;
							mLoadingDialog.dismiss();
						}catch(JSONException e){
						}
					}
					if(!result){
						if(mLoadingDialog != null){
							mLoadingDialog.dismiss();
						}
						Toast.makeText(mMainUI.getApplicationContext(), 
								R.string.user_portrait_uploadi_failure,
								Toast.LENGTH_SHORT).show();
					}

				}
			});
		} catch (Exception e) {
			if(mLoadingDialog != null){
				mLoadingDialog.dismiss();
			}
			Toast.makeText(mMainUI.getApplicationContext(), R.string.invald_image, Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Order matters: the stored user is cleared, the HTTP token is emptied so later requests go
	 * out without it, update and login-type flags are reset, and then the login screen opens and
	 * the main activity is finished.
	 */
	public void onLogout() {
		UserManager.getUserManager(mMainUI).logout();
		mMainUI.setResult(Activity.RESULT_OK);

		//用户登出，通知HttpClientUtil清空Token值
		HttpClientUtil.getInstance(mMainUI).setToken(null);
		MainUI.isUpdate=true;
		MainUI.loginType=null;
		Intent intent=new Intent(mMainUI,MainLoginActivity.class);
		mMainUI.startActivity(intent);
		CLBApp.mainUI.finish();
	}

	/**
	 * Of the views registered in init, only the nickname and password rows break out of the switch
	 * to reach the tracking event and the EditActivity launch below; all other cases start their
	 * own screen or flow and return.
	 */
	@Override
	public void onClick(View v) {
		/**设置界面右侧按钮的点击效果**/
		Intent intent = new Intent(mMainUI,EditActivity.class);
		String actionName = null;
		switch (v.getId()) {
			case R.id.nickname:
				intent.putExtra("type", MODIFY_NAME);
				actionName = "modify_nickname";
				break;
			case R.id.avatar:
				//修改照片的弹出对话框
				createSelectImageDialog();
				return;
			case R.id.tv_points://我的积分
				mMainUI.startActivity(new Intent(mMainUI,MyPointsActivity.class));
				return;
			case R.id.tv_orders://我的订单
				mMainUI.startActivity(new Intent(mMainUI,OrderH5Activity.class));
				return;
			case R.id.ll_reset_psw:
				intent.putExtra("type", MODIFY_PSW);
				actionName = "modify_password";
				break;
			case R.id.ll_favorable:
				mMainUI.startActivity(new Intent(mMainUI,FavorableActivity.class));
				return;
			case R.id.ll_flow_redbag:
				mMainUI.startActivity(new Intent(mMainUI,FlowRebBagActivity.class));
				return;
			case R.id.ll_redbag_test:
				mMainUI.startActivity(new Intent(mMainUI, GameH5CommonActivity.class));
				return;
			case R.id.ll_traffic_manager:
				mMainUI.startActivity(new Intent(mMainUI,TrafficCardManagerActivity.class));
				return;
			case R.id.ll_main_card_set:
				// Request code 111 identifies the main-card result when it returns to MainUI.
				mMainUI.startActivityForResult(new Intent(mMainUI,MainCardSettingActivity.class), 111);
				return;
			case R.id.ll_WX_bind:

				//进行微信绑定的处理
				if ("已关联".equals(tv_WX_Bind_state.getText().toString())){
					//如果当前已获关联用户的手机号码，表明可以进行解绑
					if (!TextUtils.isEmpty(UserManager.getUserManager(mMainUI).getUser().mobile)){
						//如果使用最后一次登录的是微信，则显示不能解绑微信
						String LastLoginType = mMainUI.getSharedPreferences("LastLoginType", Context.MODE_PRIVATE).
								getString("LastLoginType", "");
						if ("WX".equals(LastLoginType)){
							SingleToast.showToast(mMainUI.getApplicationContext(),"微信登录不能解绑微信");
							return;
						}else {
							unBindThird("weixin");
						}
					}else {
						SingleToast.showToast(mMainUI.getApplicationContext(),"不能解绑该用户。");
						return;
					}
				}else{
					//第一次使用点击绑定先检查用户是否安装了微信客户端
					IWXAPI api = WXAPIFactory.createWXAPI(mMainUI, "YOUR_WX_APP_ID", false);
					api.registerApp("YOUR_WX_APP_ID");
					boolean isWXInstall = isWXAppInstalledAndSupported(v.getContext(),api);
					if (!isWXInstall){
						SingleToast.showToast(mMainUI.getApplicationContext(),"请先安装微信");
						return;
					}else {
						bindWX();
					}
				}
				return;
			case R.id.ll_QQ_bind:
				// Same rules as WeChat, with "QQ" as the blocking last-login type. The Tencent
				// session is logged out right after the confirmation dialog is shown, before the
				// user answers it.
				if ("已关联".equals(tv_QQ_Bind_state.getText().toString())){
					//如果当前已获关联用户的手机号码，表明可以进行解绑
					if (!TextUtils.isEmpty(UserManager.getUserManager(mMainUI).getUser().mobile)){
						//如果使用最后一次登录的是qq，则显示不能解绑qq
						String LastLoginType = mMainUI.getSharedPreferences("LastLoginType", Context.MODE_PRIVATE).
								getString("LastLoginType", "");
						if ("QQ".equals(LastLoginType)){
							SingleToast.showToast(mMainUI.getApplicationContext(),"QQ登录不能解绑QQ");
							return;
						}else {
							unBindThird("qq");
							mTencent.logout(mMainUI.getApplicationContext());
						}
					}else {
						SingleToast.showToast(mMainUI.getApplicationContext(),"不能解绑该用户。");
						return;
					}
				}else {
					bindQQ();
				}
				return;
		}
		// Reports a "button_click" event whose "name" property is the action chosen in the switch;
		// the edit screen's result returns with request code 0.
		Properties prop = new Properties();
		prop.setProperty("name", actionName);
		StatService.trackCustomKVEvent(mMainUI, "button_click", prop);
		mMainUI.startActivityForResult(intent, 0);
	}

	/**
	 * Shared by unBindThird, bindQQ and bindWX. Each call replaces it, and the listeners read the
	 * field, so they dismiss whichever dialog was created last.
	 */
	MyCustomDialog dialog;

	/**
	 * On confirm, sends the unbind request and closes the dialog at once. Success or failure each
	 * shows its own long toast and then re-fetches the bind list.
	 */
	private void unBindThird(final String type) {
		dialog = new MyCustomDialog(mMainUI,"提示","点击确认解绑？",
				new MyCustomDialog.OnCustomDialogListener(){

			@Override
			public void back(boolean suc,String name) {
				if(suc) {
					CLBManager.instance(mMainUI).unBindThird(type, new JsonCallBack() {
						@Override
						public void onJSONResponse(boolean success, JSONObject response, Throwable error) {
							if (success) {
								SingleToastLong.showToast(mMainUI.getApplicationContext(), "解绑成功");
								//刷新界面
								getBindedThird();
							} else {
								SingleToastLong.showToast(mMainUI.getApplicationContext(), "解绑失败");
								//刷新界面
								getBindedThird();
							}
						}
					});
					dialog.dismissDialog();
				}else{
					dialog.dismissDialog();
				}

			}
		});
		dialog.show();
	}

	/**
	 * The Tencent SDK reports login results here. The response is cast to JSONObject and passed to
	 * doComplete, whose default only refreshes bind states; error and cancel only close QQUtil's
	 * dialog.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject)response);
		}

		protected void doComplete(JSONObject values) {
			//绑定第三方之后，刷新第三方绑定的显示情况
			getBindedThird();
		}

		@Override
		public void onError(UiError e) {
			QQUtil.dismissDialog();

		}

		@Override
		public void onCancel() {
			QQUtil.dismissDialog();
		}

	}

	//QQ绑定时的加载对话框
	Dialog progressDialog;
	/**
	 * The progress dialog is created before confirmation. With no valid QQ session, a login is
	 * started with scope "all", and its completion posts QQBind; either server result hides the
	 * progress dialog and refreshes. With a valid session, the user is asked to retry and the
	 * session is logged out so the next attempt goes through login.
	 */
	private void bindQQ() {
		progressDialog = createLoadingDialog(null);

		dialog = new MyCustomDialog(mMainUI,"提示","点击确认绑定QQ",
				new MyCustomDialog.OnCustomDialogListener(){
			
			@Override		
			public void back(boolean suc,String name) {
				if(suc) {
					progressDialog.show();

					if (!mTencent.isSessionValid()) {
						progressDialog.dismiss();
						//QQ登录完成后进行绑定
						IUiListener listener = new BaseUiListener() {
							@Override
							protected void doComplete(JSONObject values) {
								progressDialog.show();
								//QQ登录成功后，向服务器提交绑定请求
								UserManager manager = UserManager.getUserManager(mMainUI);
								manager.QQBind(mMainUI, values, new AsyncHttpResponseHandler(){
									@Override
									public void onSuccess(int i, Header[] headers, byte[] bytes) {
										progressDialog.dismiss();
										//绑定QQ成功，刷新界面
										getBindedThird();
									}

									@Override
									public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
										progressDialog.dismiss();
										//绑定QQ失败，刷新界面
										getBindedThird();
									}
								});
							}
						};
						boolean isQQInstall = AppUtil.isApkInstalled(mMainUI,packageName);
						// The progress dialog is already dismissed before the listener is built,
						// so with or without the QQ client it stays hidden until login completes.
						if (!isQQInstall){
							progressDialog.dismiss();
						}
						mTencent.login(mMainUI, "all", listener);

					} else {
						SingleToast.showToast(mMainUI.getApplicationContext(), "请重试");
						progressDialog.dismiss();
						mTencent.logout(mMainUI);
					}
					// Runs right after login starts, before any bind result exists, so it shows
					// the bind state as it was before this attempt.
					getBindedThird();
					dialog.dismissDialog();
				}else{
					dialog.dismissDialog();
				}

			}
		});
		dialog.show();
	}


	//微信绑定使用的接口对象
	private IWXAPI api;
	/**
	 * After confirmation, shows a loading dialog stored in CLBApp.WXloadingDialog, sets
	 * CLBApp.WXControllType to 2 and WXEntryActivity.isMainLogin to false, and sends a WeChat auth
	 * request with scope snsapi_userinfo.
	 */
	private void bindWX() {

		dialog = new MyCustomDialog(mMainUI,"提示","点击确认绑定微信",
				new MyCustomDialog.OnCustomDialogListener(){

					@Override
					public void back(boolean suc,String name) {
						if (suc) {
							CLBApp.WXloadingDialog = createLoadingDialog(null);
							CLBApp.WXloadingDialog.show();
							CLBApp.WXControllType = 2;
							api = WXAPIFactory.createWXAPI(mMainUI, "YOUR_WX_APP_ID", false);
							api.registerApp("YOUR_WX_APP_ID");
							WXEntryActivity.isMainLogin = false;
							final SendAuth.Req req = new SendAuth.Req();
							req.scope = "snsapi_userinfo";
							// WeChat returns the state value unchanged in its auth response.
							req.state = "wechat_sdk_demo_test";
							api.sendReq(req);

							dialog.dismissDialog();
						}else{
							dialog.dismissDialog();
						}

					}

				});
		dialog.show();

	}



	/**
	 * 重新设置界面上名称和头像的显示
	 */
	@Override
	public void onEditComplete(int requestCode, int resultCode, Intent result) {
		// The name check looks only at resultCode, so any request returning 1 with a stored user
		// refreshes the header name and saves it to the "nickname" preference.
		if (resultCode == MODIFY_NAME && UserManager.getUserManager(mMainUI).getUser() != null) {
			manager=UserManager.getUserManager(mMainUI);
			name.setText(manager.getUser().getDisplayName());
			AppUtil.getPreferences(mMainUI).edit().putString("nickname", manager.getUser().getDisplayName()).apply();
		}
		/**调用Crop**/
		if (requestCode == Crop.REQUEST_PICK && resultCode == mMainUI.RESULT_OK) {
			//首先清空控件中的图像
			img_avatar.setImageDrawable(null);
			//然后调用剪切算法
			beginCrop(result.getData());
		} else if (requestCode == Crop.REQUEST_CROP){
			//首先清空控件中的图像
			img_avatar.setImageDrawable(null);
			//调用剪切之后的操作逻辑
			handleCrop(resultCode, result);
		}
	}

	/**调用Crop的工具**/
	public void beginCrop(Uri source) {
		// Every crop writes to the same "cropped" file in the app cache directory. asSquare sets a
		// 1:1 aspect, replacing the 9:5 set just before, and the max size comes from integer
		// resources.
		Uri destination = Uri.fromFile(new File(mMainUI.getCacheDir(), "cropped"));
		Crop crop = Crop.of(source, destination);
		crop.withAspect(9, 5);
		crop.asSquare();
		crop.withMaxSize(
				mMainUI.getResources().getInteger(R.integer.max_crop_width),
				mMainUI.getResources().getInteger(R.integer.max_crop_height));
		crop.start(mMainUI);
	}

	/**
	 * 一定需要一个解码算法，对Bitmap进行解码
	 **/
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		// Returns null when either argument is null, when opening the stream throws IOException,
		// or when BitmapFactory cannot decode the data.
		Bitmap bitmap = null;
		if(context == null || uri == null){
			return  null;
		}
		try {
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * On RESULT_OK the cropped image is decoded and shown, uploaded through the Uri path, and
	 * backed up through CLBManager. RESULT_ERROR shows the crop error message. Any other code,
	 * such as cancel, does nothing and leaves the avatar view cleared by onEditComplete.
	 */
	public void handleCrop(int resultCode, Intent result) {
		if (resultCode == mMainUI.RESULT_OK) {
			Uri cropImageUri = Crop.getOutput(result);
			//对Uri进行解码，获得一个Bitmap图像
			Bitmap bitmap = decodeUriAsBitmap(mMainUI,cropImageUri);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			//对截取的图片资源进行展示，以及上传用户头像的动作
			img_avatar.setImageBitmap(bitmap);
			UploadUserPortrait(cropImageUri);
			//将用户自定义的头像路径保存在本地
			CLBManager.instance(mMainUI).backUpAvatar(cropImageUri);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(mMainUI.getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Bitmap counterpart of handleCrop; here the backup runs before the upload is queued.
	 */
	public void handleCrop_new(Bitmap bitmap) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			//对截取的图片资源进行展示，以及上传用户头像的动作
			img_avatar.setImageBitmap(bitmap);
			//将用户自定义的头像路径保存在本地
			CLBManager.instance(mMainUI).backUpAvatar(bitmap);
			UploadUserPortrait(bitmap);
	}
	/**
	 * 上传用户自定义头像的接口
	 * @param cropImageUri
	 */
	public void UploadUserPortrait(Uri cropImageUri) {
        // The dialog is built once and is cancelable. Cancelling it asks UserManager to cancel the
        // pending request and closes it. The message then hands the Uri to mHandler, so the upload
        // starts after this call returns.
        if(mLoadingDialog==null){
            mLoadingDialog=createLoadingDialog(mMainUI.getResources().getString(R.string.user_portrait_uploading));
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    UserManager userManager = UserManager.getUserManager(mMainUI);
						userManager.cancelRequest(mMainUI, true);
						if(mLoadingDialog != null){
							mLoadingDialog.dismiss();
						}
					}
			});
		}

		mLoadingDialog.show();
		//通过回调接口的方法，进行Handler的请求
		Message msg = Message.obtain(mHandler, MSG_UPDATE_USER_PORTRAIT, cropImageUri);
		msg.sendToTarget();
	}
	public void UploadUserPortrait(Bitmap bitmap ) {
		// Same flow as the Uri overload, but the Bitmap goes to the handler, which saves it as a
		// JPEG before uploading.
		if(mLoadingDialog==null){
			mLoadingDialog=createLoadingDialog(mMainUI.getResources().getString(R.string.user_portrait_uploading));
			mLoadingDialog.setCancelable(true);
			mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					UserManager userManager = UserManager.getUserManager(mMainUI);
					userManager.cancelRequest(mMainUI, true);
					if(mLoadingDialog != null){
						mLoadingDialog.dismiss();
					}
				}
			});
		}

		mLoadingDialog.show();
		//通过回调接口的方法，进行Handler的请求
		Message msg = Message.obtain(mHandler, MSG_UPDATE_USER_PORTRAIT, bitmap);
		msg.sendToTarget();
	}

	//判断微信客户端是否已安装
	private static boolean isWXAppInstalledAndSupported(Context context , IWXAPI api) {

		// Only the SDK's install check is used; the context argument plays no part in the result.
		return api.isWXAppInstalled();
	}

	/***改变头像的方法**/
	public static final int CONSULT_DOC_CAMERA = 1001;
	/**
	 * Index of "相册" (album), the first item in the source dialog; any other index opens the
	 * camera.
	 */
	private int SELECT_PICTURE = 0;

	/**
	 * Stores a fresh CropHelper targeting head.png in CLBApp, which clickInCamera and clickInAlbum
	 * need. The album choice starts Crop.pickImage, whose result onEditComplete handles as
	 * Crop.REQUEST_PICK.
	 */
	protected void createSelectImageDialog() {
		CLBApp.mCropHelper = new CropHelper(mMainUI,OSUtils.getSdCardDirectory() + "/head.png");
		//装更换图像的文本数组内容
		CharSequence[] items = { "相册", "照相机" };

		new AlertDialog.Builder(mMainUI)
				.setTitle("选择图片来源")
				.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog , int which) {
					if(which == SELECT_PICTURE){
						Crop.pickImage(mMainUI);
					}
					else{
						String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
						// The capture target is a file named by the current millisecond timestamp
						// with a .tmp suffix in external storage; it is kept on
						// mMainUI.cmOutputFile so the activity can find it when the camera
						// returns.
						mMainUI.cmOutputFile = new File(sdPath, System.currentTimeMillis()+ ".tmp");
						Uri uri = Uri.fromFile(mMainUI.cmOutputFile);
						Intent newIntent = new Intent("android.media.action.IMAGE_CAPTURE");
						newIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						mMainUI.startActivityForResult(newIntent, CONSULT_DOC_CAMERA);
					}
				}
			}).create().show();


	}

	/**
	 * Needs createSelectImageDialog to have set CLBApp.mCropHelper first.
	 */
	public void clickInCamera() {
		CLBApp.mCropHelper.startCamera();
	}

	public void clickInAlbum() {
		CLBApp.mCropHelper.startAlbum();
	}

	/*
	更新主卡的方法
	 */
	public void setUpdateMainCard() {
		// Reads the stored main card id (empty string when none) and asks the server for its alias
		// to refresh the label.
		String sp_MainCard = mMainUI.getSharedPreferences("mainssid",  Context.MODE_PRIVATE).getString("mainssid", "");
		setMainAlias(sp_MainCard,mMainUI,0);
	}

	/**
	 * 根据ICCID获取别名并显示主卡
	 */
	private void setMainAlias(final String iccid,final Context context, final int mType) {
		// Nothing happens without a token in HttpClientUtil. On success, an empty alias shows just
		// the id and a non-empty one shows "id(alias)"; a failed request or a missing "alias" key
		// leaves the label as it was.
		if (HttpClientUtil.getToken() != null) {
			CLBManager.instance(mMainUI).getAliasByIccid(context, iccid, new JsonCallBack() {
				@Override
				public void onJSONResponse(boolean success, JSONObject response, Throwable error) {
					if (success) {
						try {
							String alias = response.getString("alias");
							if (TextUtils.isEmpty(alias)){
								tv_main_card_state.setText(iccid);
							}else {
								tv_main_card_state.setText(iccid+"("+alias+")");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

}
