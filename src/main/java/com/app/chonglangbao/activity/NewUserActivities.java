/*
 * Lists the flux packages fetched from the server and offers a button that hands over to the main
 * menu's manual query page. onCreate wires the button and starts requestNetFlowPackageList. That
 * method posts the request behind a loading dialog. On success it calls updateUi to build the
 * ListView's adapter, then parses each returned item into a NetFlowPackage and adds it. The
 * adapter's getView fills each row through a ViewHolder with price, duration and size, and marks
 * the row whose position equals selectedId. The adapter field stays null until updateUi runs, so
 * that call must come before any add.
 */
package com.app.chonglangbao.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.NetFlowPackage;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;
import com.app.chonglangbao.utils.StringUtil;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewUserActivities extends HeaderPanelActivity{
   ListView listView;
   ArrayAdapter<NetFlowPackage> adapter;
    Button btn_manual_query;
    /**
     * Position of the selected row; it starts at -1, which matches no position, so no checkbox
     * starts selected.
     */
    private int selectedId=-1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_new_user_activities);
        btn_manual_query=(Button)findViewById(R.id.btn_manual_query);
        btn_manual_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the main menu fragment held by CLBApp.mainUI, then finishes this screen
                // so Back does not return to it.
                CLBApp.mainUI.getMainMenuFragment().switchPage(2);
                finish();
            }
        });
        requestNetFlowPackageList();
    }

    void requestNetFlowPackageList(){
        HttpClientUtil client=HttpClientUtil.getInstance(this);
        final Dialog dialog=createLoadingDialog(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("iccid", "");
        dialog.show();
        client.post(HttpRequestManager.getWCURL("/v1/fluxes/items"), params, new JsonCallBack() {

            @Override
            public void onJSONResponse(boolean isSuccess, JSONObject response,
                    Throwable error) {
                // Dismissed first so the dialog closes on both the success and failure branches.
                dialog.dismiss();
                if (isSuccess) {
                    JSONArray flowArray = response.optJSONArray("items");
                    // Creates the adapter and attaches it to the list; it has to run before the
                    // loop below because adapter.add needs the adapter.
                    updateUi();
                    for (int i = 0; i < flowArray.length(); i++) {
                        // optJSONObject yields null for entries that are not objects, and those
                        // entries are skipped.
                        JSONObject tmp = flowArray.optJSONObject(i);
                        if (tmp != null) {

                            Gson gson=new Gson();
                            // Each entry is turned back into text and mapped by Gson onto
                            // NetFlowPackage's fields.
                            NetFlowPackage netFlowPackage=gson.fromJson(tmp.toString(),NetFlowPackage.class);
                            adapter.add(netFlowPackage);
                        }
                    }
                }else{
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), "获取套餐列表失败", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    void updateUi(){

        listView = (ListView)findViewById(R.id.listView);
        // getView is fully overridden, so the adapter never inflates from the resource id 0 it is
        // given.
        adapter = new ArrayAdapter<NetFlowPackage>(NewUserActivities.this,0){
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Rows are inflated once and their child views cached in the tag; recycled rows
                // reuse the cached holder.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.ly_new_user_ac_item, null);
                    holder = new ViewHolder();
                    holder.checkbox = (ImageView)convertView.findViewById(R.id.checkbox);
                    holder.price=(TextView)convertView.findViewById(R.id.txt_price);
                    holder.timeLimit=(TextView)convertView.findViewById(R.id.txt_date_length);
                    holder.netFlowSize=(TextView)convertView.findViewById(R.id.txt_size);
                    holder.actionInfo=(TextView)convertView.findViewById(R.id.tv_action_info);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                NetFlowPackage netFlowPackage=getItem(position);
                // With info present, the action text and img_action are shown; otherwise both
                // become INVISIBLE, which keeps their layout space so rows stay the same height.
                if(netFlowPackage.info!=null){
                    holder.actionInfo.setVisibility(View.VISIBLE);
                    holder.actionInfo.setText(netFlowPackage.info);
                    convertView.findViewById(R.id.img_action).setVisibility(View.VISIBLE);}
                else
                {
                    holder.actionInfo.setVisibility(View.INVISIBLE);
                    convertView.findViewById(R.id.img_action).setVisibility(View.INVISIBLE);}
                // Rounds the price to a whole number with the ￥ prefix, e.g. 19 gives "￥19".
                DecimalFormat priceFormat=new DecimalFormat("￥0");
                holder.price.setText(priceFormat.format(netFlowPackage.price));
                // time is counted in months; whole years show as years, e.g. 24 gives "2年" while
                // 18 gives "18个月".
                if(netFlowPackage.time%12==0)
                holder.timeLimit.setText(String.format("%d年",netFlowPackage.time/12));
                else
                holder.timeLimit.setText(String.format("%d个月",netFlowPackage.time));
                // Below 1, flux is scaled by 10^9 and formatted by StringUtil.trafficEndPrefix,
                // with its last character dropped, at 8dp. Otherwise it is rounded to whole G at
                // 11dp, e.g. 1.5 shows "2G" because DecimalFormat rounds half-even.
                if(netFlowPackage.flux<1.0f){
                    String fluxes = StringUtil.trafficEndPrefix((long)(netFlowPackage.flux * 1000*1000*1000));
                    fluxes = fluxes.substring(0, fluxes.length() - 1);
                    holder.netFlowSize.setText(fluxes);
                    holder.netFlowSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtil.dip2px(getContext(),8));
                }else {
                    DecimalFormat sizeFormat = new DecimalFormat("0G");
                    holder.netFlowSize.setText(sizeFormat.format(netFlowPackage.flux));
                    holder.netFlowSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtil.dip2px(getContext(),11));
                }

                if(selectedId==position)
                    holder.checkbox.setSelected(true);
                else
                    holder.checkbox.setSelected(false);
                holder.netFlowPackage=netFlowPackage;
                return convertView;
            }

        };
        listView.setAdapter(adapter);
    }
    /**
     * Caches a row's child views and its package so that findViewById runs only when the row is
     * first inflated.
     */
    static class ViewHolder {
        TextView top;
        TextView actionInfo;
        ImageView checkbox;
        TextView price;
        TextView timeLimit;
        TextView netFlowSize;
        NetFlowPackage netFlowPackage;
    }

}
