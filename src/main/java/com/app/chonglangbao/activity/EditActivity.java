/*
 * Edits the user's nickname or password, depending on the int "type" extra (1 or 2), by inflating
 * the matching form into the fl_context frame. A nickname must match a 2 to 10 character pattern
 * and is sent through UserManager.updateUserInfo. On success the cached user's nickname is
 * updated, result 1 is set, the person-center fragment is told through onEditComplete, and the
 * screen closes. A password change checks both fields with isPsw, calls modifyUserPsw, backs up
 * the new password and session token on success, then closes. Any other type leaves the frame
 * empty.
 */
package com.app.chonglangbao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.fragment.subPagers.FragmentPersonCenter;
import com.app.chonglangbao.inter.EditUserCallBack;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.User;
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.utils.AppUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户名或者密码
 *
 */
public class EditActivity extends HeaderPanelActivity{
	private FrameLayout fl_context_view;
	private HeaderPanel headerPanel;
	/**
	 * Set in onCreate through setOnEditCompleteListener and called after a successful nickname
	 * change.
	 */
	FragmentPersonCenter fp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		// Takes page index 3 of the main menu as the person-center fragment, so the main UI must
		// already exist.
		FragmentPersonCenter fpCenter= (FragmentPersonCenter) CLBApp.mainUI.getMainMenuFragment().getPages().get(3);
		setOnEditCompleteListener(fpCenter);
		fl_context_view = (FrameLayout) findViewById(R.id.fl_context);
		headerPanel = (HeaderPanel) findViewById(R.id.headerPanel);
		headerPanel.setRightText("保存");
		// The header's right text is hidden; saving is done by the btn_ok button inside each form.
		headerPanel.setRightTextViewVisitable(false);
		final UserManager userManager = UserManager.getUserManager(getApplicationContext());
		LayoutInflater inflater = getLayoutInflater();
		 // The intent must carry a "type" extra; a missing one throws when unboxed.
		 int type = (Integer) getIntent().getExtras().get("type"); //1: 修改昵称, 2: 修改密码
		 switch (type) {
		case 1:
			 View view = inflater.inflate(R.layout.view_reset_user_name, fl_context_view);//引入这个布局
                headerPanel.setTitle("昵称");
                final EditText et = (EditText)view.findViewById(R.id.et_name);
                //设置该有的文字
                User user = userManager.getUser();
                if(user!=null)
                	et.setText(user.nickname);
                else{
                	// With no cached user, the nickname stored in preferences is shown, or an
                	// empty field.
                	et.setText(AppUtil.getPreferences(this).getString("nickname", ""));
                }
                view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					     String name = et.getText().toString();
					     Pattern pat = Pattern.compile("([\u4e00-\u9fa50-9a-zA-Z]{2,10})");
					     Matcher mat = pat.matcher(name);
					     if(!mat.matches()){
					    	 MyCustomDialog myCustomDialog = new MyCustomDialog(EditActivity.this, true, "提示", "请输入2-10位字符，支持字母、数字以及中文",new MyCustomDialog.OnCustomDialogListener() {
									@Override
									public void back(boolean suc, String msg) {
										
									}
								});
					    	 myCustomDialog.show();
					    	 return;
					     }
					     HashMap<String, Object> map = new HashMap<String, Object>();
					     if((name.length()>=2)&&(name.length()<=10)){
					    	 map.put("nickname", name);
						     userManager.updateUserInfo(EditActivity.this, map, new JsonCallBack() {
								
								@Override
								public void onJSONResponse(boolean isSuc, JSONObject jo, Throwable e) {
									if(isSuc){
										AppUtil.showTst(getApplicationContext(), "恭喜,修改成功");
										try {
											// A JSONException here is only logged, and the result,
											// callback and finish below still run.
											String nickname = (String) jo.get("nickname");
											if (userManager.getUser() != null)
												userManager.getUser().nickname = nickname;
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
										setResult(1);
										// The fragment is notified directly as well as through the
										// result code.
										fp.onEditComplete(0, 1, null);
										finish();
									}else{
										try {
											    // A failure with code "21101" gets the name-exists
											    // message; any other code gets a generic failure
											    // message.
											    if(jo.getString("code").equals("21101")){
											    	AppUtil.showTst(getApplicationContext(), "昵称已存在");
											    }else{
											    	AppUtil.showTst(getApplicationContext(),
																"抱歉,修改失败");
											    }
											    
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}
								}
							});
					     }else{
					    	 MyCustomDialog myCustomDialog = new MyCustomDialog(EditActivity.this, true, "提示", "昵称长度超出限制，请重新输入",new MyCustomDialog.OnCustomDialogListener() {
									@Override
									public void back(boolean suc, String msg) {
										
									}
								});
					    	 myCustomDialog.show();
					     }
					}
				});
			break;
		case 2:
			 View   pswView = inflater.inflate(R.layout.view_reset_user_psw, fl_context_view);//引入这个布局
             headerPanel.setTitle("修改密码");
             final EditText etOldPsw = (EditText)pswView.findViewById(R.id.et_old_psw);
             final EditText etNewPsw = (EditText) pswView.findViewById(R.id.et_new_psw);
             pswView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String oldPsw = etOldPsw.getText().toString();
					final String newPsw = etNewPsw.getText().toString();
					//先验证
					if(!isPsw(oldPsw)){
						AppUtil.showTstShortTime(getApplicationContext(), "原密码长度有误");
						return;
					}
					if(!isPsw(newPsw)){
						AppUtil.showTstShortTime(getApplicationContext(), "新密码长度有误");
						return;
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("new_password", newPsw);
					map.put("old_password", oldPsw);
					userManager.modifyUserPsw(getApplicationContext(), map, new JsonCallBack() {
						
						@Override
						public void onJSONResponse(boolean isSuc, JSONObject jo, Throwable e) {
							if(isSuc){
								AppUtil.showTst(getApplicationContext(), "恭喜,修改成功");
								//备份用户数据
								//备份用户密码
								try {
									// Any exception in either backup step is caught, so a
									// successful change still closes the screen.
									UserManager.backUp(getApplicationContext(), userManager.getUser().mobile, newPsw);
									//备份token
									UserManager.backupToken(getApplicationContext(), userManager.getSession().session_id);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								
								
								finish();
							}else{
								try {
									String msg = jo.getString("message");
									if(!TextUtils.isEmpty(msg))
										if("密码输入不一致".equals(msg)){
											AppUtil.showTst(getApplicationContext(), "您输入的原密码不正确，请重新输入");
										}else{
											AppUtil.showTst(getApplicationContext(), "修改密码失败，"+msg);
										}
									else
										AppUtil.showTst(getApplicationContext(), "修改密码失败");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						}
					});
				}
			});
			break;

		default:
			break;
		}
	}
	
	/**
	 * Any EditUserCallBack that is not a FragmentPersonCenter throws ClassCastException here.
	 */
	private void setOnEditCompleteListener(EditUserCallBack editUserCallBack){
		fp = (FragmentPersonCenter) editUserCallBack;
	}
	
	/**
	 * 验证密码是否合法
	 * @param psw
	 * @return
	 */
	public static boolean isPsw(String psw) {
		// Accepts 6 to 16 ASCII letters or digits only; "abc123" passes, while "abc12" and "abc
		// 123" fail.
		String strPattern = "[a-zA-Z0-9]{6,16}";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(psw);
		return m.matches();
	}
}
