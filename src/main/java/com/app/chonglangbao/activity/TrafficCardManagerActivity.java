/*
 * Lists the traffic cards bound to the account in a pull-to-refresh list and offers a batch mode
 * for deleting, renaming or recharging selected cards. initFirst fetches the in-use card's end
 * date, then handler message 3 rebuilds the fixed rows and getBindList requests pages;
 * parseDataList appends each page and getLeftTraffic fills in remaining traffic and end dates.
 * Rows live in listCardItem, with ScanType entries as headers, and the adapter draws its own copy,
 * refreshed by setList. Selections are kept both as labels in selectedCardList and as list
 * positions in selectedPositionList, and edit actions read both.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.LeftTrafficCard;
import com.app.chonglangbao.model.TrafficCard;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.ui.WaterDropListView;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.LayoutUtil;
import com.app.chonglangbao.utils.SingleToast;
import com.app.chonglangbao.utils.StringUtil;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's refresh and load-more callbacks; the paging state they change is OFFSET
 * and limit, declared near the end of the class.
 */
public class TrafficCardManagerActivity extends HeaderPanelActivity implements
        WaterDropListView.IWaterDropListViewListener {

    /**
     * Created once in onCreate; its own copy of the rows is replaced through setList after each
     * change to listCardItem.
     */
    MyArrayAdapter adapter;

    private Button btnSelect;

    WaterDropListView listView;

    /**
     * Labels of the selected cards, each either the bare iccid or "iccid(alias)". It is null
     * outside edit mode, because exitEditMode drops it and entering edit mode creates a new list.
     */
    ArrayList<String> selectedCardList;

    /**
     * Loading dialog shown in onCreate and dismissed when a page response arrives.
     */
    private Dialog dialog;

    /**
     * Bottom bar holding the delete, rename and recharge buttons. It is looked up on the first
     * header right click, so it stays null until then, and setImageRes and initBottomImg need it
     * set.
     */
    View editBottom;

    /**
     * Read once in onCreate; the delete button and setImageRes compare selections against it.
     */
    String currentDeviceId;

    String currentDeviceAlias;

    /**
     * End date of the card in use, filled by initFirst before handler message 3 calls
     * clearAdapter, so the current-device row can carry it.
     */
    String end_date_first;


    @Override
    public void onRefresh() {
        // Back to the first page; getBindList then clears the rows only if the returned page is
        // not empty.
        OFFSET = 0;
        getBindList();
    }

    @Override
    public void onLoadMore() {
        // The step equals limit, so successive calls ask for the next ten cards at offsets 0, 10,
        // 20 and so on.
        OFFSET += 10;
        // After the first load-more, an empty page no longer switches the screen to the no-data
        // page.
        isfirst = false;
        getBindList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_card_manager);

        // Starts the load chain; the card list itself is requested only after this response
        // arrives, through handler message 3.
        initFirst();

        // 获取控件
        mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_no_order);
        listView = (WaterDropListView) findViewById(R.id.listView);

        /**
         *  开启上拉加载模式
         */
        listView.setPullLoadEnable(true);
        listView.setWaterDropListViewListener(this);

        /*
        输入卡号监听事件
         */
        btnSelect = (Button) findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrafficCardManagerActivity.this, ManualAddCardActivity.class);
                intent.putExtra("mode", ManualAddCardActivity.Manual);
                startActivityForResult(intent, 0);
            }
        });

        // Runs before the adapter exists, so only the fixed rows are built and listCardItem is
        // non-null when handed to the adapter below.
        clearAdapter();
        dialog = createLoadingDialog(null);
        dialog.show();

        /*
        设置数据适配器
         */
        adapter = new MyArrayAdapter(this, 0, listCardItem);
        listView.setAdapter(adapter);

        /*
        设置流量卡item点击事件
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are one past the listCardItem index, so position 1 is index 0;
                // selectedPositionList stores these raw positions, not indexes.
                CardItem item = listCardItem.get(position - 1);
                // Header rows ignore taps in both modes.
                if (item instanceof ScanType) {
                    return;
                }

                if (isEditModel) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (TextUtils.isEmpty(item.alias)) {
                        // The box is toggled by checking whether the row's label is already
                        // selected, so the label form used here must match the one added below.
                        holder.box.setSelected(!selectedCardList.contains(item.name));
                    } else {
                        holder.box.setSelected(!selectedCardList.contains(item.name + "(" + item.alias + ")"));
                    }
                    if (holder.box.isSelected()) {

                        if (TextUtils.isEmpty(item.alias)) {
                            selectedCardList.add(item.name);
                        } else {
                            selectedCardList.add(item.name + "(" + item.alias + ")");
                        }
                        selectedPositionList.add(position);
                    } else {
                        // Both label forms are removed because the alias may be empty; only the
                        // form actually present is affected.
                        selectedCardList.remove(item.name);
                        selectedCardList.remove(item.name + "(" + item.alias + ")");
                        // The Integer cast makes remove match by value; a plain int argument would
                        // remove by index instead.
                        selectedPositionList.remove((Integer) position);
                    }
                    setImageRes();

                } else {

                    // Outside edit mode a tap recharges just this card, passed as a one-item list.
                    ArrayList<String> list = new ArrayList<String>();
                    if (!TextUtils.isEmpty(item.alias)) {
                        list.add(item.name + "(" + item.alias + ")");
                    } else {
                        list.add(item.name);
                    }
                    gotoRecharge(list);
                }
            }
        });

        // The header's right text toggles batch edit mode through clickHeaderPanelRight.
        mHeaderPanel.setRightText("编辑");
        mHeaderPanel.setRightTextViewVisitable(true);

        currentDeviceId = CLBManager.instance(this).getCurrentDeviceId();
        currentDeviceAlias = CLBManager.instance(this).getAlias();

        CLBApp.mActivities.add(this);
    }

    /**
     * Asks /v1/cards/used for the end date of the card identified by the current device id, or by
     * the SSID when no id is known. Success and failure both post message 3, so the list loads
     * either way; on failure end_date_first keeps its earlier value.
     */
    private void initFirst() {
        HttpClientUtil client = HttpClientUtil.getInstance(getApplicationContext());
        String iccid = CLBManager.instance(this).getCurrentDeviceId();
        if (TextUtils.isEmpty(iccid)) {
            iccid = CLBManager.instance(this).getSSID(this);
        }

        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("iccid", iccid);

        client.post(HttpRequestManager.getWCURL("/v1/cards/used"), paramMap, new JsonCallBack() {

            @Override
            public void onJSONResponse(boolean isSuccess, JSONObject data, Throwable error) {
                if (isSuccess) {
                    end_date_first = data.optString("end_date");
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessage(message);
                }

            }
        });

    }


    // 根据所选流量卡块状态设置图片
    private void setImageRes() {
        // Recharge and rename icons are active only with exactly one card selected, matching
        // gotoRecharge and the rename check. Delete is inactive with nothing selected, or when a
        // box is connected and the current device's label, bare or with alias, is selected.
        // Example: two other cards selected gives inactive recharge and rename but active delete.
        if (selectedCardList.size() == 1) {
            ((ImageView) editBottom.findViewById(R.id.img_recharge)).setImageResource(R.drawable.ic_recharge_nor);
        } else {
            ((ImageView) editBottom.findViewById(R.id.img_recharge)).setImageResource(R.mipmap.ic_unrecharge);
        }

        if (selectedCardList.size() == 1) {
            ((ImageView) editBottom.findViewById(R.id.img_reset_name)).setImageResource(R.drawable.ic_reset_name_nor);
        } else {
            ((ImageView) editBottom.findViewById(R.id.img_reset_name)).setImageResource(R.drawable.ic_reset_name_unuse);
        }

        if (selectedCardList.size() == 0
                || (CLBManager.instance(this).isConnectBox() && (selectedCardList.contains(currentDeviceId) || selectedCardList
                .contains(currentDeviceId + "(" + CLBManager.instance(this).getAlias() + ")")))) {
            ((ImageView) editBottom.findViewById(R.id.img_delete)).setImageResource(R.drawable.ic_delete_unuse);
        } else {
            ((ImageView) editBottom.findViewById(R.id.img_delete)).setImageResource(R.drawable.ic_delete_nor);
        }
    }

    /**
     * The first resume is skipped because initFirst already triggers the load; later resumes, such
     * as returning from a started activity, reload from offset 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isFrist) {
            OFFSET = 0;
            clearAdapter();
            getBindList();
        } else {
            isFrist = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ManualAddCardActivity and CardDetailActivity are both started with request code 0, so
        // the code is not checked and any result carrying an Intent is read. A missing type
        // defaults to 1 and is ignored; any other type opens recharge for the returned cardNum.
        if (data != null) {
            int type = data.getIntExtra("type", 1);
            if (1 != type) {
                String cardNum = data.getStringExtra("cardNum");
                ArrayList<String> list = new ArrayList<String>();
                list.add(cardNum);
                gotoRecharge(list);
            }
        }
    }

    /**
     * Requests one page of bound cards at OFFSET with size limit. A non-empty page, or any page
     * after a load-more, restores the list and is appended by parseDataList, after the rows are
     * reset when OFFSET is 0. An empty page before any load-more shows the no-data page; a failure
     * shows the error page, and both disable load-more.
     */
    private void getBindList() {
        HttpClientUtil client = HttpClientUtil.getInstance(getApplicationContext());

        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("offset", OFFSET);
        paramMap.put("limit", limit);

        client.post(HttpRequestManager.getWCURL("/v1/cards/users"), paramMap, new JsonCallBack() {

            @Override
            public void onJSONResponse(boolean isSuccess, JSONObject data, Throwable error) {
                if (isSuccess) {
                    JSONArray array = data.optJSONArray("cards");
                    // Once isfirst is false, an empty page falls through to the else branch,
                    // appends nothing, and getLeftTraffic then asks only about row 1.
                    if (array.length() <= 0 && isfirst) {
                        setNoDataPage();
                        AppUtil.showTst(getApplicationContext(), "抱歉，暂无更多历史记录");
                        listView.setPullLoadEnable(false);
                    } else {
                        // A page that reaches the list brings it back after a no-data or error page.
                        listView.setVisibility(View.VISIBLE);
                        mRelativeLayout.setVisibility(View.GONE);
                        mHeaderPanel.setRightTextViewVisitable(true);
                        // In edit mode the manual-add button stays hidden even when the list comes
                        // back.
                        btnSelect.setVisibility(isEditModel ? View.GONE : View.VISIBLE);
                        // A refresh keeps the old rows on screen until the new first page arrives,
                        // then rebuilds from the header rows.
                        if (OFFSET == 0) {
                            clearAdapter();
                        }
                        parseDataList(array);
                        listView.setPullLoadEnable(true);
                    }
                    dialog.dismiss();
                    // After two seconds, the handler stops the load-more and refresh animations on
                    // the UI thread. A new executor is created for every response and shut down once
                    // its one task has run.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                // Message 2 stops load-more and message 1 stops refresh; sending
                                // both covers whichever gesture started the request.
                                handler.sendEmptyMessage(2);
                                handler.sendEmptyMessage(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    executorService.shutdown();
                } else {
                    set404Page();
                    dialog.dismiss();
                    AppUtil.showTst(getApplicationContext(), "抱歉，已无更多历史记录");
                    listView.setPullLoadEnable(false);
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Error state: hides the list, the header's edit text and the manual-add button, and shows the
     * empty-state layout.
     */
    private void set404Page() {
        mHeaderPanel.setRightTextViewVisitable(false);
        listView.setVisibility(View.GONE);
        btnSelect.setVisibility(View.GONE);
        mRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as set404Page except that the manual-add button keeps its current visibility.
     */
    private void setNoDataPage() {
        mHeaderPanel.setRightTextViewVisitable(false);
        listView.setVisibility(View.GONE);
        mRelativeLayout.setVisibility(View.VISIBLE);

    }

    /**
     * 去除卡号后面的别名
     */
    ArrayList<String> getTrafficCardListWithNoAlias(ArrayList<String> cardList) {
        // Null input gives null. Each label is cut at its first '(', so "8986001(Home)" becomes
        // "8986001"; a label without '(' is kept whole.
        ArrayList<String> result = null;
        if (cardList == null) {
            return result;
        }
        result = new ArrayList<String>();
        for (String card : cardList) {
            String newCard = card.split("[(]")[0];
            result.add(newCard);
        }
        return result;
    }

    /**
     * 解绑流量卡
     */
    void unBindCard(ArrayList<String> cardList) {
        // Sends the bare iccids to CLBManager.unBindIccid; on success the matching rows are
        // dropped by their stored positions and both selection lists are emptied.
        ArrayList<String> iccidList = getTrafficCardListWithNoAlias(cardList);
        CLBManager.unBindIccid(this, iccidList, new JsonCallBack() {

            @Override
            public void onJSONResponse(boolean isSuccess, JSONObject data, Throwable error) {
                if (isSuccess) {
                    AppUtil.showTst(getApplicationContext(), "恭喜,删除成功");
                    // Positions are sorted and removed from the largest down, so earlier removals
                    // do not shift indexes still to come. Example: positions 4 and 2 remove index
                    // 3 first, then index 1.
                    Collections.sort(selectedPositionList);
                    for (int i = selectedPositionList.size() - 1; i >= 0; i--) {
                        int loc = selectedPositionList.get(i);
                        listCardItem.remove(loc - 1);
                    }
                    selectedPositionList.clear();
                    selectedCardList.clear();
                    // The adapter draws a copy, so it has to be handed the shortened list before
                    // the redraw.
                    adapter.setList(listCardItem);
                    adapter.notifyDataSetChanged();
                    setImageRes();
                } else {
                    AppUtil.showTst(getApplicationContext(), "抱歉，删除失败");
                }
            }
        });
    }

    /**
     * Replaces listCardItem with a new list of fixed rows only. With a box connected and a device
     * id known, that is the "正在使用" header at index 0 and the current card at index 1, flux from
     * CLBManager and end date from initFirst; the "历史记录" header always follows. Size is therefore
     * 3 or 1, which parseDataList and getLeftTraffic rely on.
     */
    void clearAdapter() {
        listCardItem = new ArrayList<TrafficCardManagerActivity.CardItem>();
        if (adapter != null) {
            adapter.clear();
        }

        if (CLBManager.instance(this).isConnectBox()
                && !TextUtils.isEmpty(CLBManager.instance(this).getCurrentDeviceId())) {
            CardItem item = new CardItem();
            item.name = CLBManager.instance(this).getCurrentDeviceId();
            item.alias = CLBManager.instance(this).getAlias();
            item.flux = CLBManager.instance(this).getLeftTraffic();
            item.end_date = end_date_first;
            String alias = CLBManager.instance(this).getAlias();
            if (alias != null) {
                item.alias = alias;
            }
            listCardItem.add(new ScanType("正在使用(未连接设备时，默认在首页显示此设备信息)"));
            listCardItem.add(item);
        }

        ScanType hisType = new ScanType("历史记录");
        listCardItem.add(hisType);
    }

    void parseDataList(JSONArray array) {
        // Remembers where this page's rows begin, so getLeftTraffic asks only about them.
        start = listCardItem.size();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            CardItem item = new CardItem();
            item.id = obj.optInt("id");
            item.name = obj.optString("iccid");
            item.alias = obj.optString("alias");
            item.content = obj.optString("packageName");
            // Each card's iccid is saved to Realm as a TrafficCard in its own transaction;
            // copyToRealmOrUpdate updates an object with the same primary key instead of adding
            // another.
            Realm realm = Realm.getInstance(this);
            realm.beginTransaction();
            TrafficCard card = new TrafficCard();
            card.setIccid(item.name);
            realm.copyToRealmOrUpdate(card);
            realm.commitTransaction();
            realm.close();
            if (!CLBManager.instance(this).isConnectBox()
                    || !item.name.equals(CLBManager.instance(this).getCurrentDeviceId())) {
                listCardItem.add(item);
            } else {
                // Index 1 is the current-device row that clearAdapter places after the "正在使用"
                // header while a box is connected. A server card matching it is not added twice;
                // its alias is copied onto that row and into CLBManager instead.
                listCardItem.get(1).alias = item.alias;
                CLBManager.instance(this).setAlias(item.alias);
            }
        }
        adapter.setList(listCardItem);
        adapter.notifyDataSetChanged();
        // Traffic is requested for the rows from start to the end of the list.
        getLeftTraffic(start);
    }

    /**
     * Index of the first row added by the latest parseDataList call.
     */
    int start;

    /**
     * @param startIndex 开始的位置
     */
    void getLeftTraffic(final int startIndex) {
        // Collects the iccids of rows from startIndex to the end, comma-joined, and asks
        // CLBManager for their traffic. Example: with a box connected the fixed rows occupy
        // indexes 0 to 2, so a two-card page gives start 3, end 5 and "A,B". Without a box and
        // with no new rows, end is 1 and nothing is requested.
        int end = listCardItem.size();
        int start = startIndex;
        String iccidArr = new String();

        // 没有新加载的流量卡块时，获取第二项流量卡块的流量数据
        if (start == end) {
            // With only the history header listed there is no card to ask about.
            if (end < 2) {
                return;
            }
            // Row 1 is the current card when a box is connected, otherwise the first history card.
            iccidArr += listCardItem.get(1).name + ",";
        } else {
            // 获取新加载的流量卡块的流量数据
            for (int i = start; i < end; i++) {
                iccidArr += listCardItem.get(i).name + ",";
            }
        }
        // Drops the trailing comma; at least one iccid was appended above, so the string is never
        // empty here.
        iccidArr = iccidArr.substring(0, iccidArr.length() - 1);
        CLBManager.instance(this).getLeftTrafficCard(this, iccidArr, new JsonCallBack() {

            @Override
            public void onJSONResponse(boolean isSuccess, JSONObject json, Throwable error) {

                if (isSuccess) {
                    JSONArray arr = json.optJSONArray("cards");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj;
                        try {
                            obj = (JSONObject) arr.get(i);
                            LeftTrafficCard card = new Gson().fromJson(obj.toString(), LeftTrafficCard.class);
                            // Remaining traffic is total minus used, floored at 0: total 500 and
                            // used 620 give 0, total 500 and used 120 give 380.
                            long flux = card.total_flux - card.used_flux;
                            String end_date = card.end_date;     //后台数据的有效期时间
                            flux = flux <= 0 ? 0 : flux;

                            // Size 3 with a header at index 2 means only the two headers and the
                            // current-device row exist, so the result is written to row 1. Otherwise
                            // rows are matched by iccid, and every row with that iccid is updated.
                            if (listCardItem.size() == 3 && listCardItem.get(2) instanceof ScanType) {
                                listCardItem.get(1).flux = flux;
                                listCardItem.get(1).end_date = end_date;
                            } else {
                                for (CardItem ci : listCardItem) {
                                    if (ci.name.equals(card.iccid)) {
                                        ci.end_date = end_date;
                                        ci.flux = flux;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // Rows were changed in listCardItem, so the adapter's copy is refreshed before
                    // the redraw.
                    adapter.setList(listCardItem);
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtil.showTst(getApplicationContext(), "获取剩余流量失败...");
                    // On failure a second toast shows the server's message whenever a JSON body
                    // came back.
                    if (json != null && !TextUtils.isEmpty(json + ""))
                        AppUtil.showTst(getApplicationContext(), json.optString("message"));
                }
            }
        });
    }

    /**
     * 流量卡充值
     */
    void gotoRecharge(final ArrayList<String> cardList) {
        // Only a single card reaches CardDetailActivity. Null or empty lists return quietly, 20 or
        // more cards get a toast, and 2 to 19 cards return quietly. Labels are passed unchanged,
        // alias included.
        if (cardList == null || cardList.isEmpty()) {
            return;
        }

        if (cardList.size() >= 20) {
            SingleToast.showToast(getApplicationContext(), "暂不支持大于20张同时充值，请重新选择...");
            return;
        } else if (cardList.size() > 1) {
            // 不支持多张卡同时充值
            return;
        } else if (cardList.size() == 1) {
            Intent intent = new Intent(this, CardDetailActivity.class);
            // ArrayList is Serializable, so the labels travel as one extra under "card_list".
            intent.putExtra("card_list", cardList);
            startActivityForResult(intent, 0);
        }
    }

    // 记录所选择的流量卡块位置
    ArrayList<Integer> selectedPositionList = new ArrayList<Integer>();

    // 批量管理 -----取消按钮
    void exitEditMode(View v) {
        // Leaves batch mode: resets the bottom icons, hides the passed view when given, drops the
        // selection labels and restores the header texts. selectedPositionList keeps its contents
        // until edit mode is entered again, when it is replaced.
        isEditModel = false;
        isSelectedAll = false;
        initBottomImg();
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        selectedCardList = null;
        mHeaderPanel.setRightText("编辑");
        mHeaderPanel.setLeftTextViewVisitable(false);
    }

    /**
     * 批量管理 底部按钮的图片初始化
     */
    private void initBottomImg() {
        // 删除
        ((ImageView) editBottom.findViewById(R.id.img_delete)).setImageResource(R.drawable.ic_delete_unuse);
        // 重命名
        ((ImageView) editBottom.findViewById(R.id.img_reset_name)).setImageResource(R.drawable.ic_reset_name_unuse);
        // 充值
        ((ImageView) editBottom.findViewById(R.id.img_recharge)).setImageResource(R.mipmap.ic_unrecharge);
    }

    /**
     * True while batch mode is on; getView and the row tap handler read it to show boxes and
     * toggle selection.
     */
    private boolean isEditModel;

    @Override
    protected void clickHeaderPanelRight() {
        // The bottom bar's listeners are wired only on the first click; later clicks just toggle
        // the mode.
        if (editBottom == null) {
            editBottom = findViewById(R.id.bottom_parent);
            editBottom.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The selection list is null outside edit mode, hence the null check before
                    // the size check.
                    if (selectedCardList == null || selectedCardList.size() == 0) {
                        AppUtil.showTst(getApplicationContext(), "请选中要删除的记录");
                        return;
                    }

                    for (int i = 0; i < selectedCardList.size(); i++) {
                        String s = selectedCardList.get(i);
                        // The test uses contains, so any selected label that includes the current
                        // device id as a substring blocks the whole deletion.
                        if (!TextUtils.isEmpty(currentDeviceId) && s.contains(currentDeviceId)) {
                            AppUtil.showTst(getApplicationContext(), "不能删除正在使用的设备");
                            return;
                        }
                    }

                    MyCustomDialog dialog = new MyCustomDialog(TrafficCardManagerActivity.this, "提示", "确认要删除所选的"
                            + selectedCardList.size() + "张卡吗？", new MyCustomDialog.OnCustomDialogListener() {

                        @Override
                        public void back(boolean isOK, String name) {
                            if (isOK) {
                                // The live selection list is passed; unBindCard strips aliases
                                // into a new list before sending.
                                unBindCard(selectedCardList);
                            }
                        }
                    });
                    dialog.show();

                }
            });

            editBottom.findViewById(R.id.btn_recharge).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // gotoRecharge acts only on a single selection, apart from the toast for 20 or
                    // more.
                    gotoRecharge(selectedCardList);
                }
            });

            editBottom.findViewById(R.id.btn_reset_name).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Rename needs exactly one selection; the name's length is checked later in
                    // gotoResetName.
                    if (selectedCardList.size() != 1) {
                        AppUtil.showTstShortTime(getApplicationContext(), "请选中一张流量卡进行重命名...");
                        return;
                    } else {
                        MyCustomDialog dialog = new MyCustomDialog(TrafficCardManagerActivity.this, "流量卡重命名",
                                new MyCustomDialog.OnCustomDialogListener() {

                                    @Override
                                    public void back(boolean isOK, String name) {
                                        if (isOK) {
                                            gotoResetName(selectedCardList, name);
                                        }
                                    }
                                }, "请输入2-10位昵称");
                        dialog.show();
                    }
                }
            });
        }

        // The bar's visibility decides the direction: shown means leave edit mode, hidden means
        // enter it.
        if (editBottom.isShown()) {
            exitEditMode(editBottom);
            btnSelect.setVisibility(View.VISIBLE);
        } else {
            // 进入批量管理模式
            isEditModel = true;
            editBottom.setVisibility(View.VISIBLE);
            mHeaderPanel.setRightText("完成");
            mHeaderPanel.setLeftText("全选");
            mHeaderPanel.setLeftTextViewVisitable(true);
            // A new select-all listener is set on every entry; isSelectedAll carries its state
            // between taps.
            mHeaderPanel.getLeftTextView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isSelectedAll) {
                        selectedCardList.clear();
                        selectedPositionList.clear();
                        setImageRes();
                        adapter.notifyDataSetChanged();
                        isSelectedAll = false;
                        mHeaderPanel.setLeftText("全选");
                    } else {
                        selectedCardList.clear();
                        selectedPositionList.clear();
                        // Counting starts at 1 and advances for headers too, so each stored
                        // position is the row's index plus one, the same form a tap produces.
                        // Example: rows [header, current, header, A] store positions 2 and 4.
                        int index = 1;
                        for (CardItem item : listCardItem) {
                            if (item instanceof ScanType) {
                                index++;
                                continue;
                            }
                            if (TextUtils.isEmpty(item.alias)) {
                                selectedPositionList.add(index);
                                selectedCardList.add(item.name);
                                index++;
                            } else {
                                selectedPositionList.add(index);
                                selectedCardList.add(item.name + "(" + item.alias + ")");
                                index++;
                            }
                        }
                        setImageRes();
                        adapter.notifyDataSetChanged();
                        isSelectedAll = true;
                        mHeaderPanel.setLeftText("取消全选");
                    }
                }
            });

            // New lists on each entry, so selections from an earlier session are gone.
            selectedCardList = new ArrayList<String>();
            selectedPositionList = new ArrayList<Integer>();
            btnSelect.setVisibility(View.GONE);
        }
        // Redraws the rows so the boxes appear or disappear with the mode.
        adapter.notifyDataSetChanged();
    }

    /**
     * State of the 全选 toggle; exitEditMode sets it back to false.
     */
    boolean isSelectedAll = false;

    // 单个流量卡块重命名方法
    private void gotoResetName(final ArrayList<String> list, final String name) {
        // Rejects names longer than 15 characters, then posts the bare iccid of the single
        // selection with the new alias to /v1/cards/update. On success the row at the first stored
        // position, less one, takes the new alias, and CLBManager's alias changes too when that
        // iccid is the current device.
        if (name.length() > 15) {
            SingleToast.showToast(getApplicationContext(), "别名长度过长");
            return;
        }
        HttpClientUtil client = HttpClientUtil.getInstance(getApplicationContext());
        final HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("iccid", list.get(0).split("[(]")[0]);
        map.put("alias", name);
        client.post(HttpRequestManager.getWCURL("/v1/cards/update"), map, new JsonCallBack() {

            @Override
            public void onJSONResponse(boolean isSuccess, JSONObject json, Throwable error) {

                if (isSuccess) {
                    // Position minus one gives the listCardItem index, the same mapping used for
                    // taps.
                    modifyAlias(selectedPositionList.get(0) - 1, name);
                    // 如果操作的是当前盒子，修改当前流量的别名
                    if (map.get("iccid").equals(CLBManager.instance(TrafficCardManagerActivity.this).getCurrentDeviceId())) {
                        CLBManager.instance(TrafficCardManagerActivity.this).setAlias(name);
                    }
                    AppUtil.showTstShortTime(getApplicationContext(), "添加成功");

                    // The main UI's smartTree and personCenter are asked to refresh so they show
                    // the new alias.
                    CLBApp.mainUI.smartTree.updateUi();
                    CLBApp.mainUI.personCenter.setUpdateMainCard();
                    return;
                } else {
                    try {
                        // No JSON (a failure without a body) or no message: the plain notice.
                        if (json != null && !TextUtils.isEmpty(json.optString("message")))
                            AppUtil.showTst(getApplicationContext(), "别名添加不成功，" + json.getString("message"));
                        else
                            AppUtil.showTst(getApplicationContext(), "别名添加不成功");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 对于流量卡块重命名成功后的更新
     */
    public void modifyAlias(int position, String name) {
        // Sets the alias on the row at index position, then resets the selection to the single
        // label "iccid(name)" so the row's box still matches under its new name.
        listCardItem.get(position).alias = name;
        selectedCardList.clear();
        selectedCardList.add(listCardItem.get(position).name + "(" + name + ")");
        adapter.clear();
        adapter.setList(listCardItem);
        adapter.notifyDataSetChanged();
    }

    /**
     * Draws rows from its own list field rather than ArrayAdapter's storage, since getCount and
     * getView both read that field. Header rows are plain TextViews; card rows use ly_item_addcard
     * with a ViewHolder tag.
     */
    class MyArrayAdapter extends ArrayAdapter<CardItem> {

        /**
         * One TextView per header title, reused on every draw in place of convertView.
         */
        Map<String, TextView> headerViews = new HashMap<String, TextView>();

        private ArrayList<CardItem> list;

        public MyArrayAdapter(Context context, int resource, ArrayList<CardItem> list) {
            super(context, resource);
            this.list = list;
        }

        /**
         * Keeps a new copy of the given list, so later edits to the caller's list show only after
         * setList is called again.
         */
        public void setList(ArrayList<CardItem> list) {
            this.list.clear();
            this.list = new ArrayList<TrafficCardManagerActivity.CardItem>();
            this.list.addAll(list);
        }

        @Override
        public int getCount() {

            return list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardItem item = list.get(position);
            View view;
            if (item instanceof ScanType) {
                TextView headerView = headerViews.get(item.name);
                view = headerView;
                if (view == null) {
                    headerView = new TextView(getContext());
                    view = headerView;
                    headerView.setBackgroundColor(Color.TRANSPARENT);
                    headerView.setPadding(LayoutUtil.dip2px(getContext(), 10), LayoutUtil.dip2px(getContext(), 5), 0,
                            LayoutUtil.dip2px(getContext(), 5));
                    headerViews.put(item.name, headerView);
                }
                headerView.setText(item.name);
                headerView.setEnabled(false);

            } else {
                ViewHolder holder;
                // A recycled header TextView carries no ViewHolder tag, so a card row never reuses
                // it.
                if (convertView == null || convertView instanceof TextView) {
                    convertView = View.inflate(getContext(), R.layout.ly_item_addcard, null);
                    holder = new ViewHolder();
                    holder.txtName = (TextView) convertView.findViewById(R.id.name);
                    holder.leftTraffic = (TextView) convertView.findViewById(R.id.tv_left_flow);
                    holder.txtAlias = (TextView) convertView.findViewById(R.id.tv_alias);
                    holder.box = (CheckBox) convertView.findViewById(R.id.checkbox);
                    holder.state = (ImageView) convertView.findViewById(R.id.state);
                    holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // -1 is CardItem's default, meaning getLeftTraffic has not yet answered for this
                // row.
                if (item.flux != -1) {
                    holder.leftTraffic.setText(StringUtil.trafficEndPrefix(item.flux));
                } else {
                    holder.leftTraffic.setText("加载中...");
                }
                // 根据别名是否存在改变卡号位置
                if (item.alias == null || item.alias.equals("")) {
                    // Without an alias the name sits alone, 15dp down and vertically centred; with
                    // one, it moves to 6dp so the alias fits.
                    holder.txtAlias.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, AppUtil.dip2px(getContext(), 15), 0, 0);
                    holder.txtName.setLayoutParams(params);
                    holder.txtName.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    holder.txtAlias.setText(item.alias);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, AppUtil.dip2px(getContext(), 6), 0, 0);
                    holder.txtName.setLayoutParams(params);
                    holder.txtAlias.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(item.end_date))
                    holder.end_time.setText("有效期:" + item.end_date);

                holder.txtName.setText(item.name);

                if (isEditModel) {
                    holder.box.setVisibility(View.VISIBLE);
                    // Either label form counts as selected, matching how taps and select-all add
                    // labels.
                    if (selectedCardList != null) {
                        if (selectedCardList.contains(item.name)) {
                            holder.box.setSelected(true);
                        } else if (selectedCardList.contains(item.name + "(" + item.alias + ")")) {
                            holder.box.setSelected(true);
                        } else {
                            holder.box.setSelected(false);
                        }
                    } else {
                        holder.box.setSelected(false);
                    }

                    holder.state.setVisibility(View.GONE);
                } else {
                    holder.box.setVisibility(View.GONE);
                    holder.state.setVisibility(View.VISIBLE);
                    holder.state.setImageResource(R.mipmap.ic_arraw);
                }

                view = convertView;
            }

            return view;

        }

    }

    /**
     * Views of one card row, stored as the row's tag so getView and the tap handler can reach the
     * checkbox.
     */
    public static class ViewHolder {

        TextView txtName;

        TextView txtAlias;

        TextView leftTraffic;

        CheckBox box;

        ImageView state;

        TextView end_time;

    }

    /**
     * Marks a header row; name holds the title text and the other fields stay unused.
     */
    static class ScanType extends CardItem {

        public ScanType(String name) {
            this.name = name;
        }

    }

    /**
     * One list row: name is the iccid, alias may be empty, and flux is the remaining traffic, or
     * -1 until loaded.
     */
    public static class CardItem {

        int id;

        String name;

        String alias;

        long flux = -1;

        String end_date;

        String content;

        public CardItem() {
        }

        public CardItem(String name, String alias, long flux, String end_date) {
            this.name = name;
            this.flux = flux;
            this.alias = alias;
            this.end_date = end_date;
        }
    }

    /**
     * Offset of the next page request; refresh and resume reset it to 0, and onLoadMore raises it.
     */
    private int OFFSET = 0;
    private int limit = 10;
    private ArrayList<CardItem> listCardItem;
    private RelativeLayout mRelativeLayout;
    /**
     * Cleared by the first load-more; getBindList shows the no-data page only while it is true.
     */
    private boolean isfirst = true;

    /**
     * Created during construction on the main thread, so its messages run on the UI thread.
     * Message 1 stops the refresh animation, 2 stops load-more, and 3 rebuilds the fixed rows and
     * requests the first page.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    listView.stopRefresh();
                    break;
                case 2:
                    listView.stopLoadMore();
                    break;
                case 3:
                    clearAdapter();
                    getBindList();
                    break;
            }
        }
    };

    /**
     * Separate from isfirst: it only makes the first onResume skip the reload.
     */
    private boolean isFrist = true;
}
