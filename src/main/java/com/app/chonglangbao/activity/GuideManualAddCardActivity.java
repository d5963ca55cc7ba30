/*
 * Adds a SIM card either by launching a barcode scanner or by taking a typed card number, binding
 * it to the logged-in user through CLBManager. The "mode" extra read at creation decides how the
 * one add button acts: switchMode sets its label, the title and whether the number field shows,
 * and addCard branches on the same value. A typed number is trimmed and length-checked before
 * binding. A successful bind saves it under "mainssid" and opens CardDetailActivity with it. A
 * scan result comes back through onActivityResult and is handed on to GuideCardDetailActivity.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.BindCard;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideManualAddCardActivity extends HeaderPanelActivity {
    EditText input;
    public static final String EXT_MODE = "mode";
    public static final int Scan = 1;

    public static final int Manual = 2;
    /**
     * Stays Scan when the launching intent carries no "mode" extra.
     */
    private int mode = Scan;
    /**
     * Loaded once in initData and only used to look up an alias for a typed number.
     */
    List<BindCard.CardsEntity> cards;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra("mode", Scan);
        setContentView(R.layout.ly_guide_mamual_addcard);
        input = (EditText) findViewById(R.id.edit_cardNum);
        // Must follow setContentView, because the HeaderPanelActivity override of setContentView
        // is what assigns mHeaderPanel, which switchMode uses.
        switchMode();
        initData();
        CLBApp.mActivities.add(this);

    }

    private void initData() {
        cards = HttpClientUtil.getInstance(getApplicationContext()).initCards(this.getApplicationContext());
        // Prefills the field with the stored "ManuLastIccId" value, or leaves it blank when none
        // is stored.
        String lastIccId = AppUtil.getPreferences(this).getString("ManuLastIccId", "");
        input.setText(lastIccId);
    }

    private void switchMode() {
        Button btn = (Button) findViewById(R.id.btn_add);
        if (mode == Scan) {
            btn.setText("扫一扫");
            mHeaderPanel.setTitle("扫描添加");
            findViewById(R.id.edit_cardNum).setVisibility(View.GONE);
            setupSwitchBtnText("没有条形码? ", "手动输入");
        } else {
            btn.setText("确认");
            findViewById(R.id.edit_cardNum).setVisibility(View.VISIBLE);
            mHeaderPanel.setTitle("查询");
            setupSwitchBtnText("太麻烦了? ", "扫一扫");

        }
    }

    /**
     * Only the text argument is applied, as the label of the mode-switch button.
     */
    protected void setupSwitchBtnText(String hint, String text) {

        Button btn = (Button) findViewById(R.id.btn_gotoScan);
        btn.setText(text);
    }

    /**
     * Click handler for the add button. In Manual mode it validates and binds the typed number; in
     * any other mode it opens the scanner with request code Scan.
     */
    public void addCard(View v) {
        if (mode == Manual) {
            if (TextUtils.isEmpty(input.getText())) {
                Toast.makeText(getApplicationContext(), "卡号不能为空", Toast.LENGTH_SHORT).show();
            }else{
                // The alias is resolved before the login check, so it is ready for the display
                // label when the bind callback runs.
                final String name = HttpClientUtil.getInstance(getApplicationContext()).getAliasByICCID(input.getText().toString(), cards);
                if (UserManager.getUserManager(GuideManualAddCardActivity.this).isLogin()) {
                    String result = input.getText().toString();
                    // A 20-character entry is cut to its first 19 characters. The check below then
                    // rejects every other length, for example 18 or 21, with a toast.
                    if (result.length() == 20) { // 20位时只取前19位。
                        result = result.substring(0, 19);
                    }
                    if (!(result.length() == 19)) { // 判断卡号长度，不等于19位弹出提示信息
                        AppUtil.showTst(getApplicationContext(),
                                "亲，您输入卡号长度不正确，请再次输入...");
                        return;
                    }
                    // The dialog stays up until the bind callback arrives, and both callback
                    // branches dismiss it.
                    final Dialog dialog = createLoadingDialog(null);
                    dialog.show();
                    // Copies the trimmed number into a final local so the anonymous callback can
                    // use it.
                    final String finalResult = result;
                    CLBManager.instance(this);
                    CLBManager.bindIccid(this, result, null, new JsonCallBack() {
                        @Override
                        public void onJSONResponse(boolean isSuccess, JSONObject response, Throwable error) {
                            dialog.dismiss();
                            if (isSuccess) {
                                 // Records the newly bound number under key "mainssid" in the
                                 // private "mainssid" preferences.
                                 SharedPreferences p = getSharedPreferences("mainssid", MODE_PRIVATE);
                                 p.edit().putString("mainssid", finalResult).commit();
                                  Intent i = new Intent(GuideManualAddCardActivity.this, CardDetailActivity.class);
                                  Bundle b = new Bundle();
                                  ArrayList<String> list = new ArrayList<String>();
                                  if (!TextUtils.isEmpty(name)) {
                                        // With an alias the entry reads as the number followed by
                                        // the alias in parentheses. Without one it is just the
                                        // number.
                                        list.add(finalResult + "(" + name + ")");
                                  } else {
                                        list.add(finalResult);
                                  }
                                  b.putStringArrayList("card_list", list);
                                  b.putBoolean("from_where", true);
                                  i.putExtras(b);
                                  startActivity(i);
                                  finish();
                                } else {
                                    dialog.dismiss();
                                    try {
                                       // Server code "21304" gets its own message and returns
                                       // early. If "code" is missing, the JSONException is caught
                                       // and the generic failure toast below is shown instead.
                                       if(response.getString("code").equals("21304")){
                                           AppUtil.showTst(getApplicationContext(),
                                                   "无效的ICCID.请核实...");
                                           return;
                                       }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    AppUtil.showTst(getApplicationContext(),
                                            "抱歉查询信息失败!");
                                }
                            }
                    });
                } else {
                    AppUtil.showTst(getApplicationContext(),
                            "请确保已完成登录！");
                }

            }
        } else {
            // onActivityResult does not check requestCode, so this scan is handled the same way as
            // one started from switchAdd.
            startActivityForResult(new Intent(this, CaptureActivity.class), Scan);
        }
    }

    //跳转到扫描界面
    public void switchAdd(View view) {
        startActivityForResult(new Intent(this, CaptureActivity.class), Scan);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //扫描完成后跳转到指南界面
        if (resultCode == RESULT_OK) {
            // Only resultCode is checked. Any successful scan opens the guide detail screen with
            // the card the scanner returned.
            startActivity(new Intent(this, GuideCardDetailActivity.class).putExtras(data));
            // Finishing removes this screen, so Back from the guide detail does not return here.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and reports the key as handled. Any other key returns false, so
        // default handling still applies.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                this.finish();
            }
            break;
            default:
                result = false;
        }
        return result;
    }

}
