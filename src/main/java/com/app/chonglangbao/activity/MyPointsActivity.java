/*
 * Shows a paged, pull-to-refresh list of points records and, in a separate label, the current
 * points balance. getPointList posts offset and limit to the points endpoint. A successful page
 * either swaps the list for a placeholder view or is appended to list_total through parseDataList;
 * a failed request shows the placeholder. OFFSET, list_total, adapter and the isfirst flag are
 * shared by the initial load, refresh, load-more and resume paths, and clearAdapter must run
 * before an offset-0 page is appended. getCurrentUserPoint runs on its own and also stores the
 * balance in CLBApp.userPoints.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.PointItem;
import com.app.chonglangbao.ui.WaterDropListView;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.DateUtils;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.google.gson.Gson;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPointsActivity extends HeaderPanelActivity implements WaterDropListView.IWaterDropListViewListener, View.OnClickListener {
    WaterDropListView listView;
    /**
     * Last page returned by the server; every successful response replaces it.
     */
    ArrayList<PointItem.PointsEntity> points;
    /**
     * Rows of all loaded pages. MyArrayAdapter reads this field directly, so replacing it in
     * clearAdapter changes what the list shows.
     */
    ArrayList<PointItem.PointsEntity> list_total;
    MyArrayAdapter adapter;
    TextView point_detail;
    PercentRelativeLayout top;
    RelativeLayout mRelativeLayout;
    private Dialog dialog;
    /**
     * Read only by onResume, which skips the reload on the first resume because onCreate has
     * already requested page 0.
     */
    private boolean isFrist = true;
    TextView current_points;
    /**
     * Row offset of the next request. onLoadMore adds 10, the same as limit, so the third page
     * requests offset 20 with limit 10.
     */
    private int OFFSET = 0;
    private int limit = 10;
    private ArrayList<PointItem.PointsEntity> mPointItems;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = createLoadingDialog(null);
        setContentView(R.layout.activity_my_points);
        current_points = (TextView) findViewById(R.id.current_points);
        listView = (WaterDropListView) findViewById(R.id.listView);
        // Load-more starts enabled. An empty first page or a failed request turns it off, and the
        // next page that reaches the list branch turns it back on.
        listView.setPullLoadEnable(true);
        listView.setWaterDropListViewListener(this);
        top = (PercentRelativeLayout) findViewById(R.id.top);
        point_detail = (TextView) findViewById(R.id.point_detail);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_no_order);
        // Both requests start together; their callbacks update different views and neither waits
        // for the other.
        getPointList();
        getCurrentUserPoint();
        mHeaderPanel.setRightText("积分说明");
        mHeaderPanel.setRightTextViewVisitable(true);
        // The header's right text opens PointsIntro through this activity's onClick.
        mHeaderPanel.getRightView().setOnClickListener(this);

    }
    /**
     * Bound to the thread that constructs the activity. Message 1 ends the pull-to-refresh
     * indicator and 2 ends the load-more indicator; both come from the delayed task in
     * getPointList.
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
            }
        }
    };
    private void getPointList() {
        HttpClientUtil client=HttpClientUtil.getInstance(getApplicationContext());
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("offset", OFFSET);
        map.put("limit", limit);
        dialog.show();
        // Every call shows the loading dialog, and the callback dismisses it on both success and
        // failure.
        client.post(HttpRequestManager.getWCURL("/v1/points/users"), map ,new JsonCallBack() {

            @Override
            public void onJSONResponse(boolean isSucess, JSONObject response,
                                       Throwable error) {
                if (isSucess) {
                    Gson gson = new Gson();
                    PointItem pointItem =  gson.fromJson(response.toString(), PointItem.class);
                    points = pointItem.getPoints();

                    // An empty page counts as "no data" only while isfirst is true, that is,
                    // before any load-more. An empty page after a load-more takes the else branch,
                    // appends nothing and leaves load-more enabled.
                    if (points.size() <= 0 && isfirst) {
                        setNoDataPage();
                        AppUtil.showTst(
                                getApplicationContext(),
                                "抱歉，暂无更多历史记录");
                        listView.setPullLoadEnable(false);
                    } else {
                        // Offset 0 comes from the initial load, a refresh or a resume reload, so
                        // earlier rows are dropped here rather than shown twice.
                        if (OFFSET == 0) {
                            clearAdapter();
                        }
                        // The rows replace the placeholder an earlier empty or failed load left.
                        listView.setVisibility(View.VISIBLE);
                        top.setVisibility(View.VISIBLE);
                        point_detail.setVisibility(View.VISIBLE);
                        mRelativeLayout.setVisibility(View.GONE);
                        listView.setPullLoadEnable(true);
                        parseDataList(points);
                    }
                    dialog.dismiss();
                    // A one-shot worker waits 2 s and then posts both stop messages, so whichever
                    // indicator is showing is closed. Only the success branch schedules this;
                    // shutdown lets the executor end once the task finishes.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.execute(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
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
                    AppUtil.showTst(
                            getApplicationContext(),
                            "抱歉，已无更多历史记录");
                    listView.setPullLoadEnable(false);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Hides the list, the top block and the detail label and shows the rl_no_order placeholder.
     * The list branch of getPointList reverses all four.
     */
    private void set404Page() {
        listView.setVisibility(View.GONE);
        top.setVisibility(View.GONE);
        point_detail.setVisibility(View.GONE);
        mRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the same four visibility changes as set404Page, here for an empty first page rather
     * than a failed request.
     */
    private void setNoDataPage() {
        listView.setVisibility(View.GONE);
        top.setVisibility(View.GONE);
        point_detail.setVisibility(View.GONE);
        mRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rows disappear because MyArrayAdapter counts and reads list_total, which is replaced here
     * with a new empty list.
     */
    private void clearAdapter() {
        list_total = new ArrayList<PointItem.PointsEntity>();
        if(adapter!=null) {
            adapter.clear();
        }
    }
    @Override
        protected void onResume() {
            super.onResume();
        // Returning to this screen, for example from PointsIntro, reloads from offset 0. The first
        // resume, right after onCreate, only clears isFrist.
        if(!isFrist){
            OFFSET = 0;
            clearAdapter();
            getPointList();
        }
        else isFrist = false;
    }

    /**
     * list_total must be non-null here. A page at offset 0 gets a fresh list from clearAdapter
     * first. The adapter is bound once, so a later page keeps the list where it was scrolled.
     */
    private void parseDataList(ArrayList<PointItem.PointsEntity> ps) {
        list_total.addAll(ps);
        if (adapter == null) {
            adapter = new MyArrayAdapter(this, 0, list_total);
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the header's left text and makes a tap on it close this activity.
     */
    @Override
    protected void clickHeaderPanelRight() {
        mHeaderPanel.setLeftTextViewVisitable(true);
        mHeaderPanel.getLeftTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent(this, PointsIntro.class);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // A refresh reloads the first page but leaves isfirst as it is, so after any load-more an
        // empty refresh result reaches the list branch instead of the no-data page.
        OFFSET = 0;
        getPointList();
    }

    @Override
    public void onLoadMore() {
        // Adds 10, matching limit, and clears isfirst so that an empty later page is not treated
        // as having no records at all.
        OFFSET += 10;
        isfirst = false;
        getPointList();
        }
    /**
     * Separate from isFrist: it stays true until the first load-more and is read only by the
     * empty-page check in getPointList.
     */
    private boolean isfirst = true;
    /**
     * Row adapter that ignores its list argument and reads the outer list_total for both the row
     * count and each row.
     */
    class MyArrayAdapter extends ArrayAdapter<PointItem.PointsEntity> {
        public MyArrayAdapter(Context context, int textViewResourceId,
                              ArrayList<PointItem.PointsEntity> list_total) {

            // The list is not passed to super, so ArrayAdapter's own storage stays empty and
            // getCount has to be overridden.
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return list_total.size();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder = null;
            final PointItem.PointsEntity entity = list_total.get(position);
            // A recycled row keeps its ViewHolder in its tag, so the four lookups run only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(MyPointsActivity.this,
                        R.layout.item_my_point, null);
                holder = new ViewHolder();
                holder.des = (TextView) convertView.findViewById(R.id.way);
                holder.point = (TextView) convertView.findViewById(R.id.point);
                holder.time = (TextView) convertView.findViewById(R.id.date);
                holder.week = (TextView) convertView.findViewById(R.id.week);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.des.setText(entity.getEvent()+"");
           // Negative amounts are red and shown as is, since the number already carries its minus
           // sign. Zero and positive amounts are green with a plus: -5 shows "-5" and 0 shows
           // "+0".
           if(entity.getPoint()<0){
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.icon.setImageResource(R.mipmap.icon_point_my_red);
                holder.point.setTextColor( Color.rgb(255, 100, 100) );
                holder.point.setText(entity.getPoint()+"");
            }else {
               holder.icon = (ImageView) convertView.findViewById(R.id.icon);
               holder.icon.setImageResource(R.mipmap.icon_point_my);
               holder.point.setTextColor( Color.rgb(100, 255, 100) );
               holder.point.setText("+"+entity.getPoint());
            }
            try {
                // parse(String) reads from the start and ignores text after the minutes, so
                // trailing seconds do not fail. A four-digit year is read literally and written
                // back with two digits: "2016-05-03T14:20:00" becomes "16-05-03 14:20".
                Date parse = new SimpleDateFormat("yy-MM-dd'T'HH:mm").parse(entity.getUpdated_at()+ "");
                String format = new SimpleDateFormat("yy-MM-dd HH:mm").format(parse);
                holder.time.setText(format);

                // Prefixing "20" turns the two-digit year back into four digits, so "16-05-03
                // 14:20" becomes "2016-05-03 14:20". Only years 2000 to 2099 round-trip.
                String week = DateUtils.getweekdayBystr("20" + format);
                holder.week.setText(week);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            return convertView;

        }

    }
    /**
     * Child views of one row, kept in the row's tag. icon is looked up again on every getView
     * call.
     */
    private class ViewHolder {
        TextView des;
        TextView point;
        TextView time;
        ImageView icon;
        TextView week;
    }

    /**
     * Reads the balance from the string field "point". An empty string still goes to the label but
     * stores "0" in CLBApp.userPoints, and a failed request also stores "0". A missing field
     * throws JSONException, which leaves both the label and CLBApp.userPoints unchanged.
     */
    private void getCurrentUserPoint() {
        CLBManager.instance(this).getCurrentUserPoint(this,new JsonCallBack() {
            @Override
            public void onJSONResponse(boolean isSucess, JSONObject response, Throwable error) {
                if(isSucess){
                    try {
                        String point = response.getString("point");
                        current_points.setText(point);
                        if(TextUtils.isEmpty(point)){
                            CLBApp.userPoints="0";
                        }else {
                            CLBApp.userPoints=point;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    CLBApp.userPoints="0";
                }
            }
        });
    }
}
