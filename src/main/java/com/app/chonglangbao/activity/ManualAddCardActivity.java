/*
 * Lets a logged-in user bind a card by its ICCID, either typed in or scanned with the scanner
 * activity; the starting mode comes from the "mode" extra. In manual mode the number is normalized
 * to 19 characters and sent to CLBManager.bindIccid. On success it is saved as the last ICCID and
 * passed to CardDetailActivity through CLBApp.mainUI, labelled with an alias from the cached card
 * list. In scan mode the main button opens the scanner, and whatever intent the scanner returns
 * with RESULT_OK is started directly.
 */
package com.app.chonglangbao.activity;

import android.app.Activity;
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
import com.app.chonglangbao.ui.HeaderPanel;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualAddCardActivity extends HeaderPanelActivity implements View.OnClickListener{

    EditText input;
    /**
     * Loaded once in initData; addCard uses it only for the alias lookup.
     */
    List<BindCard.CardsEntity> cards;

    public static final String EXT_MODE = "mode";
    /**
     * Scan is both a mode value and the scanner's request code.
     */
    public static final int Scan = 1;
    public static final int Manual = 2;
    private int mode = Scan;
    HeaderPanel mHeaderPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra falls back to Scan, so the screen opens in scan mode by default.
        mode = getIntent().getIntExtra(EXT_MODE, Scan);
        setContentView(R.layout.ly_mamual_addcard);
        input = (EditText) findViewById(R.id.edit_cardNum);
        mHeaderPanel = (HeaderPanel)findViewById(R.id.headerPanel);
        mHeaderPanel.setRightText("历史查询");
        mHeaderPanel.getRightView().setOnClickListener(this);
        // Must run after mHeaderPanel is assigned, because it sets the header title.
        switchMode();
        initData();
    }

    private void initData() {
        cards = HttpClientUtil.getInstance(getApplicationContext()).initCards(getApplicationContext());

        SharedPreferences pref = AppUtil.getPreferences(this);
        // Prefills the last successfully bound ICCID, or an empty field when none is stored.
        String lastIccId = pref.getString("ManuLastIccId", "");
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

    protected void setupSwitchBtnText(String hintText, String buttonText) {
        Button btn = (Button) findViewById(R.id.btn_gotoScan);
        btn.setText(buttonText);
    }

    /**
     * Layout click handler. In Manual mode the checks run in order: empty input, login state, then
     * length; any other mode opens the scanner.
     */
    public void addCard(View v) {
        if (mode == Manual) {
            if (TextUtils.isEmpty(input.getText())) {
                Toast.makeText(getApplicationContext(), "卡号不能为空", Toast.LENGTH_SHORT).show();
                return;
            } else {
                String alias = HttpClientUtil.getInstance(getApplicationContext()).getAliasByICCID(input.getText().toString(), cards);

                if (UserManager.getUserManager(this).isLogin()) {
                    String result = input.getText().toString();
                    // A 20-character input keeps its first 19 characters; any other length except
                    // 19 is rejected. For example, 18 or 21 characters show the length message.
                    if (result.length() == 20) {
                        result = result.substring(0,19);
                    }
                    if (result.length() != 19) {
                        AppUtil.showTst(getApplicationContext(), "亲，您输入卡号长度不正确，请再次输入...");
                    } else {
                        Dialog dialog = createLoadingDialog(null);
                        dialog.show();
                        // A final copy is needed so the anonymous callback can read the normalized
                        // number.
                        final String finalResult = result;
                        CLBManager.instance(this);
                        CLBManager.bindIccid(this, result, null, new JsonCallBack() {
                            @Override
                            public void onJSONResponse(boolean isSuccess, JSONObject response, Throwable t) {
                                dialog.dismiss();
                                if (isSuccess) {
                                    SharedPreferences pref = AppUtil.getPreferences(ManualAddCardActivity.this);
                                    // The number is saved only after a successful bind, so the
                                    // prefill always holds the last number that bound.
                                    pref.edit().putString("ManuLastIccId", finalResult).commit();
                                    Intent intent = new Intent(ManualAddCardActivity.this, CardDetailActivity.class);

                                    Bundle bundle = new Bundle();
                                    ArrayList<String> strs = new ArrayList<String>();
                                    // The entry reads "number(alias)" when the card list has an
                                    // alias for this ICCID, and just the number otherwise.
                                    if (!TextUtils.isEmpty(alias)) {
                                        strs.add(finalResult +"("+alias+")");
                                    } else {
                                        strs.add(finalResult);
                                    }
                                    bundle.putStringArrayList("card_list", strs);
                                    intent.putExtras(bundle);
                                    // Request 222 is started from the main UI, so its result goes
                                    // to MainUI rather than to this activity, which finishes next.
                                    CLBApp.mainUI.startActivityForResult(intent, 222);
                                    finish();
                                } else {
                                    dialog.dismiss();
                                    try {
                                        // Code "21304" gets its own message. Any other code, or a
                                        // response without "code" (the JSONException is printed),
                                        // falls through to the general failure toast.
                                        if (response.getString("code").equals("21304")) {
                                            AppUtil.showTst(getApplicationContext(), "无效的ICCID.请核实...");
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    AppUtil.showTst(getApplicationContext(), "抱歉查询信息失败!");
                                }
                            }
                        });
                    }
                } else {
                    AppUtil.showTst(getApplicationContext(), "请确保已完成登录！");
                }
            }
        } else {
            startActivityForResult(new Intent(ManualAddCardActivity.this, CaptureActivity.class), Scan);
        }
    }

    public void switchAdd(View v) {
        startActivityForResult(new Intent(this, CaptureActivity.class), Scan);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanner's returned intent is launched as-is, and this screen closes.
        if (resultCode == Activity.RESULT_OK) {
            startActivity(data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; every other key returns false and stays unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, TrafficCardManagerActivity.class);
        startActivity(intent);
    }
}
