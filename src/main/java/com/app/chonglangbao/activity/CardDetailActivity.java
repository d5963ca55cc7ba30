/*
 * Shows one data card, taken from the first entry of a "card_list" extra in the form "iccid" or
 * "iccid(alias)", and lets the user make it the main card kept in preferences. onCreate parses the
 * entry and builds the views and the confirmation dialog. It then asks the server whether the card
 * needs activation or real-name verification, and for a single card it requests traffic usage.
 * Server replies and the traffic animation all pass through one Handler, which dispatches on
 * Message.arg1. The recharge button opens RechargeH5Activity once a login, or a remembered WX
 * session, is present.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;
import com.app.chonglangbao.UserManager;
import com.app.chonglangbao.inter.GetCardsCallBack;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.BindCard;
import com.app.chonglangbao.model.Session;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.ui.materialanimatedswitch.MaterialAnimatedSwitch;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.StringUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CardDetailActivity extends HeaderPanelActivity implements View.OnClickListener, GetCardsCallBack,
        MyCustomDialog.OnSeniorCustomDialogListener {
    /**
     * Required extra: onCreate finishes at once without it. Each entry is "iccid" or
     * "iccid(alias)".
     */
    public static final String EXT_CARDLIST = "card_list";
    public static final String FROM_WHERE = "from_where";
    /**
     * GET_DATA and SHOW are handler codes carried in Message.arg1. The handler also uses 20 to run
     * initUI after the first layout pass.
     */
    public static final int GET_DATA = 1;
    public static final int SHOW = 2;
    /**
     * The three status codes below are chosen only in showInvokeResult from the server's
     * need_active and need_verify flags.
     */
    private static final int INVOKED_NO_VERIFY = 4;// 激活未实名
    private static final int NO_INVOKE_NO_VERIFY = 3;// 未激活未实名
    private static final int NO_INVOKE_VERIFYED = 5;// 未激活已实名
    private CLBManager clbManger;
    Button btn_recharge;
    TextView tv_iccid;
    TextView tv_alias;
    MaterialAnimatedSwitch switch_main_card;
    /**
     * Holds this activity and is registered on utils so that dataChange receives alias callbacks.
     */
    CardDetailActivity listener;
    HttpClientUtil utils;
    String iccid;
    String alias;
    MyCustomDialog dialog;
    String mainssid;
    Spanned spanned;
    List<BindCard.CardsEntity> cards;
    private SharedPreferences preferences;
    /**
     * Mirrors the senior dialog's switch through materialAnimatedSwitchCallback. clickBack
     * activates the card only while it is true, and it starts true.
     */
    private boolean invoke = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);
        // The "mainssid" key holds the iccid of the main card; "" means no main card has been
        // chosen yet.
        preferences = getSharedPreferences("mainssid", MODE_PRIVATE);
        mainssid = preferences.getString("mainssid", "");
        if (!getIntent().hasExtra(EXT_CARDLIST)) {
            finish();
            return;
        }
        // cardList is static, so each onCreate overwrites the list that every instance reads.
        cardList = getIntent().getStringArrayListExtra(EXT_CARDLIST);
        fromGuide = getIntent().getBooleanExtra(FROM_WHERE,false);
        // Splits on "(". For "123 (Home)" this gives ["123 ", "Home)"], so iccid becomes "123" and
        // the substring drops the trailing ")" to give "Home".
        String[] datas = cardList.get(0).split("[(]");
        iccid = datas[0].trim();
        if (datas.length > 1)
            alias = datas[1].trim().substring(0, datas[1].length() - 1);
        utils = new HttpClientUtil();
        listener = this;
        utils.setFListener(listener);
        // A tap on the header's left view reaches onClick's default branch and finishes the
        // activity.
        mHeaderPanel.getLeftView().setOnClickListener(this);
        // initView must run first, because the server callbacks and the handler use the views and
        // the dialog it sets up.
        initView();
        testCardStatus();
        initData();

    }

    private void initView() {
        switch_main_card = (MaterialAnimatedSwitch) findViewById(R.id.switch_main_card);
        tv_iccid = (TextView) findViewById(R.id.iccid);
        tv_alias = (TextView) findViewById(R.id.alias);
        btn_recharge = (Button) findViewById(R.id.btn_recharge);
        btn_go_main_ui = (Button) findViewById(R.id.btn_go_main_ui);
        msg = (TextView) findViewById(R.id.msg);
        clbManger = CLBManager.instance(this);
        btn_recharge.setOnClickListener(this);
        btn_go_main_ui.setOnClickListener(this);
        tv_iccid.setText(iccid);
        if (!TextUtils.isEmpty(alias)) {
            tv_alias.setVisibility(View.VISIBLE);
            tv_alias.setText(alias);
        }

        // Built once from the main card saved at startup, so the message does not change if the
        // preference changes later.
        spanned = Html.fromHtml("<font>您已有主卡:</font><br>" + mainssid
                + "<br>是否将:<br>" + iccid + "<br><font>设置为主卡?</font>");

        // Confirming saves this card as main, sets result 222 and refreshes the person center and
        // the smart tree. Cancelling turns the switch back off.
        dialog = new MyCustomDialog(this, "提示", spanned, new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(boolean suc, String name) {
                if (suc) {
                    setMaincard(iccid, alias);

                    setResult(222);
                    CLBApp.mainUI.getPersonCenter().setUpdateMainCard();
                    CLBApp.mainUI.getSmartTree().updateUi();
                } else {
                    if (switch_main_card.isChecked()) {
                        switch_main_card.toggle();
                    }
                }
            }
        });
        dialog.setButtonText("确定", "取消");
        // The listener removes itself after its first call, so initUI is posted only once, after
        // the switch has been laid out.
        switch_main_card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Message message = new Message();
                message.arg1 = 20;
                handler.sendMessage(message);
                switch_main_card.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * With no saved main card, this card becomes main at once, without a dialog and without a
     * change listener. Otherwise the switch is turned on if this card is already main. The
     * listener is attached only after that toggle.
     */
    private void initUI() {
        if (TextUtils.isEmpty(mainssid)) {
            switch_main_card.toggle();
            setMaincard(iccid, alias);
            CLBApp.mainUI.getPersonCenter().setUpdateMainCard();
            CLBApp.mainUI.getSmartTree().updateUi();
        } else {

            // 判断之前保存的主卡与当前卡是否相同
            if (mainssid.equals(iccid)) {
                switch_main_card.toggle();
            }
            switch_main_card.setOnCheckedChangeListener(new MaterialAnimatedSwitch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(boolean isChecked) {
                    // Re-reads the saved main card each time, because the confirmation dialog may
                    // have changed it since startup.
                    mainssid = preferences.getString("mainssid", "");
                    boolean checked = switch_main_card.isChecked();
                    if (!mainssid.equals(iccid) && checked) {
                        if (!mainssid.equals(iccid) && !dialog.isShowing()) {
                            dialog.show();
                        }
                    }

                }
            });
        }
    }

    private ProgressBar rechargeProgress;

    /**
     * 请求当前卡的流量使用情况
     */
    private void requestTraffic() {
        rechargeProgress = (ProgressBar) findViewById(R.id.pb);
        HttpClientUtil client = HttpClientUtil.getInstance(this);
        HashMap<String, Object> params = new HashMap<>();
        params.put("iccid", cardList.get(0).split("[(]")[0]);
        client.post(HttpRequestManager.getWCURL("/v1/cards/used"), params,
                new JsonCallBack() {

                    @Override
                    public void onJSONResponse(boolean requestSuc,
                                               JSONObject jsonObject, Throwable e) {
                        // On success the JSON goes to the handler as GET_DATA, so the views are
                        // updated on the handler's thread.
                        if (requestSuc) {
                            Message msg = new Message();
                            msg.obj = jsonObject;
                            msg.arg1 = GET_DATA;
                            handler.sendMessage(msg);
                        } else {
                            AppUtil.showTst(getApplicationContext(), "剩余流量获取失败");
                        }

                    }
                });

    }

    private String end_date;
    private double total;
    private double flux;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case GET_DATA:
                    JSONObject obj = (JSONObject) msg.obj;
                    // Example: total_flux 1000 and used_flux 250 give flux 750 and total_target
                    // 75. A negative remainder is clamped to 0.
                    total = obj.optDouble("total_flux");
                    flux = total - obj.optDouble("used_flux");
                    if (flux < 0) {
                        flux = 0;
                    }

                    end_date = obj.optString("end_date");
                    total_target = (float) (flux / total * 100);
                    rechargeProgress.setMax(100);
                    // Starts the progress animation from 0. The SHOW case then steps it toward
                    // total_target.
                    setTrafficProgress(0);

                    Dialog loadingDialog = null;
                    try {
                        loadingDialog = createLoadingDialog("正在加载数据");
                        loadingDialog.show();
                    } catch (Exception e) {

                    }
                    // The card list is fetched only when the first entry carries no "(alias)"
                    // part.
                    if (1 >= cardList.get(0).split("[(]").length) {
                        utils.initCardsAndGetICCID(CardDetailActivity.this, cardList.get(0));
                    }
                    loadingDialog.dismiss();
                    break;
                // Each step sets the bar to the target percentage and the text to total × target /
                // 100. With total 1000 and a target of 30, the text shows 300. It then schedules
                // the next step.
                case SHOW:
                    float msg_target = (float) msg.obj;
                    rechargeProgress.setProgress((int) msg_target);
                    setTrafficText(total / 100.00 * msg_target);
                    setTrafficProgress(msg_target);
                    break;
                case 20:
                    initUI();
                    break;
            }
        }

    };
    private float total_target;

    /**
     * Advances the target by 1 per step, resets negatives to 0 and pins values past total_target
     * to total_target + 1. With total_target 75.4 the steps run 1, 2 … 76, and then 76.4. The step
     * is posted after 20 ms.
     */
    public void setTrafficProgress(float target) {
        if (target > total_target) {
            target = total_target + 1;
        } else if (target < 0) {
            target = 0;
        } else {
            target = target + 1;
        }
        // Clears every pending message of this handler, whatever its code, so only one step is
        // ever queued.
        handler.removeCallbacksAndMessages(null);
        Message msg = new Message();
        msg.arg1 = SHOW;
        msg.obj = target;
        handler.sendMessageDelayed(msg, 20);
    }

    private TextView msg;

    private void setTrafficText(double msgTotal) {
        // The displayed remainder never exceeds flux. Both values are cut to long before
        // formatting.
        String resutls = StringUtil.trafficEndPrefix((long) (msgTotal > flux ? flux : msgTotal));
        String totalText = StringUtil.trafficEndPrefix((long) total);
        msg.setText("全国流量 " + resutls + "/" + totalText + " (有效期至" + end_date + ")");
    }

    private String requestList;
    private static ArrayList<String> cardList;

    /**
     * Joins the iccid parts with commas, so ["1(a)", "2"] gives "1,2". The traffic section is
     * shown and requested only when the list has exactly one card.
     */
    private void initData() {
        for (int i = 0; i < cardList.size(); i++) {
            if (i == 0) {
                requestList = cardList.get(i).split("[(]")[0];
            } else {
                requestList = requestList + "," + cardList.get(i).split("[(]")[0];
            }
        }
        if (cardList.size() == 1) {
            findViewById(R.id.rl_traffic_detail).setVisibility(View.VISIBLE);
            requestTraffic();
        }
    }

    /**
     * A null id falls back to CLBManager's current device id. The id and the alias are written in
     * two separate commits.
     */
    private void setMaincard(String mainssid, String alias) {
        if (mainssid == null) {
            mainssid = CLBManager.instance(getApplicationContext()).getCurrentDeviceId();
        }
        preferences.edit().putString("mainssid", mainssid).commit();
        preferences.edit().putString("mainssidalias", alias).commit();
    }

    private Button btn_go_main_ui;
    private boolean fromGuide = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recharge:
                HttpClientUtil utils = new HttpClientUtil();
                cards = utils.initCards(this);
                /*判断微信登录*/
                SharedPreferences last_login_type = getSharedPreferences("LastLoginType", MODE_PRIVATE);
                String LastLoginType = last_login_type.getString("LastLoginType", "null");
                if ("WX".equals(LastLoginType)) {
                	UserManager.getUserManager(this).setIsLogin(true);
                    String lastSession = AppUtil.getPreferences(this).getString("lastWXSession", "");
                    Session session = new Session();
                    session.session_id = lastSession;
                    UserManager.getUserManager(this).setSession(session);
                }


                if (UserManager.getUserManager(this).isLogin()) {
                    if (!TextUtils.isEmpty(iccid)) {
                        if (cards == null || cards.size() == 0) {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(iccid);
                            gotoRecharge(list);
                        } else {
                            // The entry is rebuilt as "iccid(alias)" when the fetched cards give
                            // an alias for this card, which is the same format onCreate parses.
                            ArrayList<String> list = new ArrayList<String>();
                            String alias = new HttpClientUtil().getAliasByICCID(iccid, cards);
                            if (!TextUtils.isEmpty(alias)) {
                                list.add(iccid + "(" + alias + ")");
                            } else {
                                list.add(iccid);
                            }
                            gotoRecharge(list);
                        }

                    } else {
                        AppUtil.showTst(getApplicationContext(), "未取到卡ID");
                    }
                } else {
                    AppUtil.showTst(getApplicationContext(), "请确保已完成登录!");
                }

                break;
            case R.id.btn_go_main_ui:
                // When opened with FROM_WHERE true, MainUI is started with FLAG_ACTIVITY_CLEAR_TOP
                // before this screen finishes.
                if (fromGuide) {
                    Intent intent = new Intent(CardDetailActivity.this, MainUI.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.btn_realName:
                gotoRalNameUi();
                break;
            default:
                finish();
                break;
        }

    }

    private void gotoRalNameUi() {
        Intent intent = new Intent(CardDetailActivity.this, RealNameActivity.class);
        startActivity(intent);
    }

    /**
     * Posts the iccid to /v1/cards/init. On failure the response body is read as an Error, and
     * only code 400 shows the failure dialog.
     */
    private void invokeCard() {
        HttpClientUtil client = HttpClientUtil.getInstance(this);
        HashMap<String, Object> params = new HashMap<>();
        params.put("iccid", iccid);
        client.post(HttpRequestManager.getWCURL("/v1/cards/init"), params,
                new JsonCallBack() {

                    @Override
                    public void onJSONResponse(boolean requestSuc,
                                               JSONObject jsonObject, Throwable e) {
                        if (requestSuc) {
                            AppUtil.showTst(CardDetailActivity.this,
                                    "恭喜！激活成功...");
                        } else {
                            Gson gson = new Gson();
                            com.app.chonglangbao.model.Error error = gson.fromJson(
                                    jsonObject.toString(), com.app.chonglangbao.model.Error.class);
                            if (error.getCode() == 400) {
                                MyCustomDialog dialog = new MyCustomDialog(false,
                                        CardDetailActivity.this, "激活失效", "激活失敗",
                                        new MyCustomDialog.OnCustomDialogListener() {
                                            @Override
                                            public void back(boolean suc, String name) {

                                            }
                                        });
                                dialog.show();

                            }
                        }

                    }

                });
    }

    /**
     * 根据ICCID判断是否激活，是否实名
     */
    private void testCardStatus() {
        HttpClientUtil client = HttpClientUtil.getInstance(this);
        HashMap<String, Object> params = new HashMap<>();
        // Falls back to the saved main card when the list or the parsed iccid is missing.
        if (cardList == null || iccid == null) {
            iccid = mainssid;
        }
        params.put("iccid", iccid);
        client.post(HttpRequestManager.getWCURL("/v1/cards/status"), params,
                new JsonCallBack() {
                    @Override
                    public void onJSONResponse(boolean requestSuc, JSONObject jsonObject, Throwable throwable) {
                        Message msg = new Message();
                        if (requestSuc) {
                            // Both flags are read as strings that default to "false". Any "true"
                            // leads to showInvokeResult.
                            String verify = jsonObject.optString("need_verify", "false");
                            String active = jsonObject.optString("need_active", "false");
                            if (active.equals("true") | verify.equals("true")){
                                showInvokeResult(active.equals("true"), verify.equals("true"));
                            }
                        } else {
                            handler.sendMessage(msg);
                        }
                    }
                });
    }

    /**
     * Passes the one-entry list under the same "card_list" key that this activity reads.
     */
    void gotoRecharge(ArrayList<String> list) {
        Intent intent = new Intent(this, RechargeH5Activity.class);
        intent.putExtra("card_list", list);
        startActivityForResult(intent, 0);
    }


    /**
     * Static and only ever appended to, so aliases from every dataChange call pile up across calls
     * and instances.
     */
    static StringBuffer dataChangedAlias = new StringBuffer();

    @Override
    public void dataChange(HttpClientUtil source, String alias) {

        dataChangedAlias.append(alias);
        if (!TextUtils.isEmpty(dataChangedAlias)) {

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The senior dialog reports its switch state here, and clickBack reads it.
     */
    @Override
    public void materialAnimatedSwitchCallback(boolean isChecked) {
        invoke = isChecked;
    }

    /**
     * Both true gives NO_INVOKE_NO_VERIFY, only need_active gives NO_INVOKE_VERIFYED, and only
     * need_verify gives INVOKED_NO_VERIFY. The only caller passes at least one true value, so
     * dialog is always set before show.
     */
    private void showInvokeResult(boolean needActive, boolean needVerify) {
        MyCustomDialog dialog = null;
        int invokeSatus;
        if (needActive) {
            invokeSatus = NO_INVOKE_VERIFYED;
            if (needVerify) {
                invokeSatus = NO_INVOKE_NO_VERIFY;
            }
        } else {
            invokeSatus = INVOKED_NO_VERIFY;
        }
        switch (invokeSatus) {
            case NO_INVOKE_VERIFYED:
                dialog = new MyCustomDialog(this, "提示", "检测到您当前的流量卡尚未激活，是否激活?", new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(boolean suc, String name) {
                        if (suc) {
                            invokeCard();
                        }
                    }
                });
                break;
            case NO_INVOKE_NO_VERIFY:
                // This dialog reports back through the activity itself, via
                // materialAnimatedSwitchCallback and clickBack, instead of through a simple
                // callback.
                dialog = new MyCustomDialog(this, "提示", "检测到您当前的流量卡尚未激活且未实名认证", CardDetailActivity.this);
                break;
            case INVOKED_NO_VERIFY:
                dialog = new MyCustomDialog(this, "提示", "检测到您当前的流量卡尚未实名认证，是否认证?", new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(boolean suc, String name) {
                        if (suc) {
                            gotoRalNameUi();
                        }
                    }
                });

        }
        dialog.show();
    }

    /**
     * Used for the not-activated, not-verified case. Activation runs first when the invoke flag is
     * set, and the real-name screen opens when the user confirms; both can happen.
     */
    @Override
    public void clickBack(boolean isOK) {
        if (invoke) {
            invokeCard();
        }
        if (isOK) {
            gotoRalNameUi();
        }
    }

}
