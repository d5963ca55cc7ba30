/*
 * Builds the rows of a sectioned list: a SECTION header followed by one ITEM row for each id in a
 * semicolon-separated string from CLBManager. getAllDatas returns the connected-devices section
 * followed by the blacklist section. The position fields are only filled when the four-argument
 * constructor is used.
 */
package com.app.chonglangbao.model;

import android.content.Context;
import android.text.TextUtils;

import com.app.chonglangbao.CLBManager;

import java.util.ArrayList;

/**
 * 设备基础的实体类
 */
public class DeviceBean {

    /**
     * Either ITEM or SECTION; list code tells header rows from device rows by this value.
     */
    public final int type;  //item的类型：ITEM 或 SECTION

    /** Constant <code>ITEM=0</code> */
    public static final int ITEM    = 0;
    /** Constant <code>SECTION=1</code> */
    public static final int SECTION = 1;
    /**
     * The row's display text; toString returns it, so adapters that render with toString show this
     * value.
     */
    public final String text;
    /**
     * Stays 0 for rows made by the two-argument constructor, which is what the static builders
     * use.
     */
    public int sectionPosition;
    public int listPosition;

    public int getSectionPosition() {
        return sectionPosition;
    }

    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public DeviceBean(int type, String text) {
        this.type = type;
        this.text = text;
    }

    /**
     * 传4个参数的的构造函数
     *
     * @param type             item的类型
     * @param text             item显示的文字
     * @param sectionPosition  第一级数据
     * @param listPosition     第二级数据
     *
     */
    public DeviceBean(int type, String text, int sectionPosition, int listPosition) {
        this.type = type;
        this.text = text;
        this.sectionPosition = sectionPosition;
        this.listPosition = listPosition;
    }

    @Override
    public String toString() {
        return text;
    }

//获取当前已连接的设备
    public static ArrayList<DeviceBean> getConnetedData(Context mContext) {
        String connectDevices = CLBManager.instance(mContext).getConnectDevices();

        ArrayList<DeviceBean> list = new ArrayList<>();
        // The header is always added, so even with no devices the list holds one entry.
        list.add(new DeviceBean(SECTION, "当前已连接设备"));
        if(!TextUtils.isEmpty(connectDevices)){
            // Example: "a;b;" gives a header, "a" and "b", because split drops trailing empty
            // strings; a leading ";" would still give an empty row.
            String[] iccids = connectDevices.split(";");
            for (int j = 0; j < iccids.length; j++) {
                list.add(new DeviceBean(ITEM, iccids[j]));
            }
        }
        return list;
    }

    //获取该列表下的黑名单
    public static ArrayList<DeviceBean> getBlackData(Context mContext){
        String blackDevices = CLBManager.instance(mContext).getBlackDevices();
        CLBManager.instance(mContext).getConnectDevices();
        ArrayList<DeviceBean> list = new ArrayList<>();
        list.add(new DeviceBean(SECTION, "黑名单"));
        if(!TextUtils.isEmpty(blackDevices)){
            String[] iccids = blackDevices.split(";");
            for (int j = 0; j < iccids.length; j++) {
                list.add(new DeviceBean(ITEM, iccids[j]));
            }
        }
        return list;
    }

    /**
     * Example: two connected ids and an empty blacklist give four rows: header, two items, header.
     */
    public static ArrayList<DeviceBean> getAllDatas(Context mContext){
        ArrayList<DeviceBean> allDatas = new ArrayList<>();
        ArrayList<DeviceBean> connectDatas = getConnetedData(mContext);
        ArrayList<DeviceBean> blackDatas = getBlackData(mContext);
        allDatas.addAll(connectDatas);
        allDatas.addAll(blackDatas);
        return allDatas;
    }


}
