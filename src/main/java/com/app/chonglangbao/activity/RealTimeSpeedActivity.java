/*
 * Shows live download and upload speeds as two scrolling line charts with a text label above each.
 * While the activity is resumed, two runnables repost themselves on one shared Handler about once
 * a second. Each sample reads a cumulative flow counter from CLBManager and turns the change since
 * the last sample into KB/s. It then updates its label, may raise its chart's left-axis maximum,
 * and sends the value as a string message whose what code picks the chart. handleMessage parses it
 * back and appends a point. initView must run in onCreate before sampling, because the sampling
 * methods use the axis fields that initChart fills.
 */
package com.app.chonglangbao.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.utils.SingleToast;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

public class RealTimeSpeedActivity extends HeaderPanelActivity implements OnChartValueSelectedListener {
    CLBManager manager;

    private LineChart mChart_up;
    private LineChart mChart_down;
    /**
     * Names for x values, used in turn for each added point. The x axis is disabled in initChart,
     * so they label values rather than being drawn.
     */
    protected String[] mMonths = new String[]{
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
            "Okt", "Nov", "Dec"
    };
    TextView txt_download;
    TextView txt_upload;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * runnables and handleMessage run there and can touch the views directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what of 1 is download and 2 is upload. The string from getDownSpeed or getUpSpeed
            // is parsed back to a long and widened to float for addEntry.
            if (msg.what == 1) {
                addEntry(mChart_down, "下载(KB)", Long.parseLong((String) msg.obj));
            }
            if (msg.what == 2) {
                addEntry(mChart_up, "上传(KB)", Long.parseLong((String) msg.obj));
            }

        }
    };
    private Runnable downRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting before sampling keeps this loop ticking about once per second, even if a
            // sample throws later, until removeCallbacks in onPause stops it.
            mHandler.postDelayed(downRunnable, 1000);
            // The message is queued to the same handler and is handled after this run returns.
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            msg.obj = getDownSpeed();
            mHandler.sendMessage(msg);
        }
    };
    private Runnable upRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(upRunnable, 1000);
            Message msg = mHandler.obtainMessage();
            msg.what = 2;
            msg.obj = getUpSpeed();
            mHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_speed);

        manager = CLBManager.instance(this);

        txt_download = (TextView) findViewById(R.id.txt_download);
        txt_upload = (TextView) findViewById(R.id.txt_upload);

        initView();
    }

    /**
     * Current top of the download axis. It is a double here, while the upload counterpart is a
     * long.
     */
    double height_down = 50;
    /**
     * The previous sample's counter and time. A counter of 0 means there is no earlier sample yet.
     */
    long lastDownTraffic = 0;
    long lastTime = 0;

    //获取下载速度的文本格式
    private String getDownSpeed() {
        long temp = 0;
        long traffic = (long) CLBManager.instance(this).getDownloadFlow();
        // The first sample, and any sample where the counter did not grow, reports 0. Example:
        // 2,048,000 then 3,072,000 bytes, 1000 ms apart, gives 1,024,000*1000/1000/1024 = 1000
        // KB/s, floored by integer division. These fields keep their values across a pause, so the
        // first reading after resume averages over the whole gap.
        if (lastDownTraffic > 0 && traffic > lastDownTraffic) {
            //只有上一次获取的流量大于0的时候才计算
            temp = ((traffic - lastDownTraffic) * 1000) / (System.currentTimeMillis() - lastTime) / 1024;
        }
        // Stored even when no speed was computed, so a counter that went down becomes the new
        // baseline.
        lastTime = System.currentTimeMillis();
        lastDownTraffic = traffic;

        // The axis maximum only ever grows. It starts at 50 in initChart and is raised once a
        // reading beats the highest value so far.
        if (temp > height_down) {
            height_down = temp;
            leftAxis_down.setAxisMaxValue((float) height_down);
        }

        txt_download.setText("当前下载速度：" + temp + "KB/S");

        // Returned as text so it can travel in Message.obj.
        return temp + "";
    }

    /**
     * Upload twin of the download fields above, with the same meaning for 0.
     */
    long height_up = 50;
    long lastUpTraffic = 0;
    long lastTime_up = 0;

    //获取上传速度的文本格式
    private String getUpSpeed() {
        long temp = 0;
        long traffic = CLBManager.instance(this).getUploadFlow();
        if (lastUpTraffic > 0 && traffic > lastUpTraffic) {
            //只有上一次获取的流量大于0的时候才计算
            temp = ((traffic - lastUpTraffic) * 1000) / (System.currentTimeMillis() - lastTime_up) / 1024;
        }
        lastTime_up = System.currentTimeMillis();
        lastUpTraffic = traffic;

        // Same rule as the download axis.
        if (temp > height_up) {
            height_up = temp;
            leftAxis_up.setAxisMaxValue(height_up);
        }

        txt_upload.setText("当前上传速度：" + temp + "KB/S");
        return temp + "";
    }

    private void initView() {
        mChart_up = (LineChart) findViewById(R.id.line_up);
        mChart_down = (LineChart) findViewById(R.id.line_down);

        initChart(mChart_up, "上传速度");
        initChart(mChart_down, "下载速度");
    }

    /**
     * Does nothing unless the chart holds LineData, which initChart sets. The single data set is
     * created on the first point, with the description as its legend label.
     */
    private void addEntry(LineChart mChart, String description, float speed) {
        LineData data = mChart.getData();

        if (data != null) {
            LineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet(description);
                data.addDataSet(set);
            }

            // One x value is added per point. Example: with 14 x values already present, the label
            // is mMonths[2] and year + 1, giving "Mar 2016".
            data.addXValue(mMonths[data.getXValCount() % 12] + " " + (year + data.getXValCount() / 12));
            // The x index is the set's entry count. This stays in step with the x values because
            // each call adds one of each.
            data.addEntry(
                    new Entry(speed, set.getEntryCount()), 0);

            // let the chart know it's data has changed
            mChart.notifyDataSetChanged();

            // limit the number of visible entries
            mChart.setVisibleXRangeMaximum(7);

            // move to the latest entry
            mChart.moveViewToX(data.getXValCount() - 8);
        }
    }

    /**
     * Builds a smoothed, filled line with no circles or value text. It is bound to the left axis,
     * so the maxima raised in getDownSpeed and getUpSpeed apply to it.
     */
    private LineDataSet createSet(String Description) {

        LineDataSet set = new LineDataSet(null, Description);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setCircleColor(Color.WHITE);
        set.setDrawCircles(false);
        set.setDrawCubic(true);
        set.setLineWidth(2f);
        set.setDrawFilled(true);
        set.setFillColor(Color.BLUE);
        set.setFillAlpha(50);
        set.setFillColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(9f);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Left empty. Each chart's own listener, set in initChart, is the one that receives taps.
     */
    @Override
    public void onValueSelected(Entry entry, int i, Highlight highlight) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Base year for the x labels. It is advanced once per 12 points.
     */
    private int year = 2015;

    /**
     * des must match exactly one of the two strings passed in initView. Any other text leaves both
     * axis fields unset.
     */
    private void initChart(LineChart mChart, final String des) {
        mChart.setOnChartValueSelectedListener(this);

        mChart.setDrawBorders(true);
        mChart.setBorderColor(ColorTemplate.getHoloBlue());

        mChart.setHighlightEnabled(true);

        // Setting this listener replaces the activity registered just above, so tapping a point
        // shows its speed in a toast.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, int i, Highlight highlight) {
                float val = entry.getVal();
                SingleToast.showToast(getApplicationContext(), "当前速度：" + val + "kb");
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);

        mChart.setBackgroundColor(Color.LTGRAY);

        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);

        // add empty data
        mChart.setData(data);

        // get the legend (only possible after setting data)
        Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        Legend l = mChart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.SQUARE);
        l.setTypeface(tf);
        l.setTextColor(Color.WHITE);

        XAxis xl = mChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTypeface(tf);
        xl.setTextColor(Color.WHITE);
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setSpaceBetweenLabels(5);
        xl.setEnabled(false);

        // Stores the left axis so the speed methods can later raise its maximum. Its range starts
        // at -20 to 50.
        if (des.equals("上传速度")) {
            leftAxis_up = mChart.getAxisLeft();
            leftAxis_up.setTypeface(tf);
            leftAxis_up.setTextColor(Color.WHITE);
            leftAxis_up.setAxisMaxValue(50);
            leftAxis_up.setAxisMinValue(-20);
            // Keeps the axis from being forced to begin at zero, so the -20 minimum is used.
            leftAxis_up.setStartAtZero(false);
            leftAxis_up.setDrawGridLines(true);
        } else if (des.equals("下载速度")) {
            leftAxis_down = mChart.getAxisLeft();
            leftAxis_down.setTypeface(tf);
            leftAxis_down.setTextColor(Color.WHITE);
            leftAxis_down.setAxisMaxValue(50);
            leftAxis_down.setAxisMinValue(-20);
            leftAxis_down.setStartAtZero(false);
            leftAxis_down.setDrawGridLines(true);
        }
        // Controls the right y-axis
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.setDescription("");
        mChart.setNoDataTextDescription("");
    }

    YAxis leftAxis_down;
    YAxis leftAxis_up;

    @Override
    protected void onResume() {
        super.onResume();
        // Both sampling loops start on every resume and stop on pause.
        mHandler.postDelayed(downRunnable, 0);
        mHandler.postDelayed(upRunnable, 0);
    }

    @Override
    protected void onPause() {
        // This removes only the posted runnables. A speed message already queued can still add one
        // more point.
        mHandler.removeCallbacks(downRunnable);
        mHandler.removeCallbacks(upRunnable);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removing them again has no effect if onPause already did so.
        mHandler.removeCallbacks(downRunnable);
        mHandler.removeCallbacks(upRunnable);
        super.onDestroy();
    }
}
