/*
 * Hosts the real-name verification page in a WebView and answers its file-upload requests with a
 * gallery or camera image. ReWebChomeClient calls openFileChooserCallBack, which stores the page's
 * ValueCallback and shows a two-item chooser. The chosen intent is kept in mSourceIntent and
 * started for result. onActivityResult resolves a file path from it through ImageUtil.retrievePath
 * and hands the page a file Uri, or null. Cancelling the chooser or a non-OK result also answers
 * null. The header's right view reloads the page, and Back walks web history before finishing.
 */
package com.app.chonglangbao.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.HttpRequestManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.ReWebChomeClient;
import com.app.chonglangbao.ui.ReWebViewClient;
import com.app.chonglangbao.utils.ImageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RealNameActivity extends HeaderPanelActivity implements View.OnClickListener,ReWebChomeClient.OpenFileChooserCallBack {
    private static final String TAG = "RealNameActivity";
    /**
     * Both request codes are handled identically in onActivityResult; they only tag which intent
     * was started.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;

    private WebView wvRealName;

    /**
     * The intent last started for an image; retrievePath needs it together with the returned data
     * to locate the picked or captured file.
     */
    private Intent mSourceIntent;
    private ValueCallback<Uri> mUploadMsg;
    /**
     * Extra request headers identifying the app and its version, sent with the initial page load.
     */
    private Map<String, String> header;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name);
        wvRealName = (WebView) findViewById(R.id.wv_real_name);

        mHeaderPanel.getRightView().setOnClickListener(this);

        // Must run before loadUrl below, since it builds the header map that the load sends.
        initWebView();

        // Ensures ImageUtil's directory exists before any camera capture is started.
        fixDirPath();

        wvRealName.loadUrl(HttpRequestManager.getWCURL("/realname/realname"),header);
    }

    private void initWebView(){
        WebSettings wvSetting = wvRealName.getSettings();
        wvSetting.setJavaScriptEnabled(true);
        wvSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        wvRealName.setWebChromeClient(new ReWebChomeClient(this));
        wvRealName.setWebViewClient(new ReWebViewClient());
        mHeaderPanel.getRightView().setOnClickListener(this);
        header = new HashMap<String, String>();
        header.put("X-Tecroll-App", "chonglangbao/android");
        PackageInfo pInfo = CLBManager.getPackageInfo(this);
        header.put("X-Tecroll-Version", pInfo.versionName);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick still answers the page with null and drops the stored
        // callback.
        if (resultCode != RESULT_OK) {
            mUploadMsg.onReceiveValue(null);
            mUploadMsg = null;
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
            case REQUEST_CODE_IMAGE_CAPTURE:
                try {
                    if (mUploadMsg != null) {
                        String sourcePath=ImageUtil.retrievePath(RealNameActivity.this,mSourceIntent,data);
                        // A Uri is passed only when the resolved path is non-empty and the file
                        // exists on disk; otherwise the page gets null.
                        if(!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()){
                            Uri uri=Uri.fromFile(new File(sourcePath));
                            mUploadMsg.onReceiveValue(uri);
                        }else{
                            Log.w(TAG,"sourcePath empty or not exists.");
                            mUploadMsg.onReceiveValue(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Kept until an image result or a cancel answers it.
        mUploadMsg = uploadMsg;
        showOptions();
    }



    public void showOptions() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setOnCancelListener(new ReOnCancelListener());
        alertDialog.setTitle(R.string.options);
        alertDialog.setItems(R.array.options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first option picks from the gallery; any other choice takes a camera
                // picture.
                if (which == 0) {
                    mSourceIntent = ImageUtil.choosePicture();
                    startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
                } else {
                    mSourceIntent = ImageUtil.takeBigPicture();
                    startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Dismissing the chooser without a choice answers the pending callback with null and clears
     * it.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }

        }
    }

    private void fixDirPath() {
        String path = ImageUtil.getDirPath();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean answer;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (wvRealName.canGoBack()) {
                wvRealName.goBack();
            } else {
                finish();
            }
            answer = true;
        } else {
            answer = false;
        }
        return answer;
    }

    @Override
    public void onClick(View v) {
        // The header's right view reloads the current page.
        if(v.getId()==mHeaderPanel.getRightView().getId()){
            wvRealName.reload();
        }
    }
}
