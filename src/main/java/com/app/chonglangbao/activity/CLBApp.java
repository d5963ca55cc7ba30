/*
 * Sets up the image loader at process start and keeps process-wide static references that screens
 * read and write directly. Most fields stay null until some screen sets them.
 */
package com.app.chonglangbao.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.fragment.subPagers.FragmentPersonCenter;
import com.app.chonglangbao.fragment.subPagers.FragmentPointShop;
import com.app.chonglangbao.model.ActivitiesBean;
import com.app.chonglangbao.utils.CropHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：初始化图片加载，保存全局共享的界面与状态
 */
public class CLBApp extends Application {

    /**
     * Holds the application context, which lives as long as the process; it is null until onCreate
     * runs.
     */
    public static Context globleContext;
    public static MainUI mainUI;
    public static FragmentPersonCenter fp;
    public static FragmentPointShop fragmentPointShop;
    public static WebView webView;
    public static TextView nickName;
    public static TextView userMibile;
    public static ImageView userHeader;
    public static String userPoints;
    /** 0：充值成功后需切到积分商城；-1：无 */
    public static int isRechargeOk = -1;
    public static List<Activity> mActivities = new LinkedList<Activity>();
    public static ActivitiesBean activitiesBean;
    public static boolean shouldPop;
    /** 1：微信登录；2：微信绑定 */
    public static int WXControllType;
    public static Dialog WXloadingDialog;
    public static CropHelper mCropHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        globleContext = getApplicationContext();
        // ImageLoader must be initialised before any image is loaded through it.
        // Application.onCreate runs before any activity, so every screen can use it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
