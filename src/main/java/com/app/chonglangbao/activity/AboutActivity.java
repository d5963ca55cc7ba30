/*
 * Shows the app's version name, the connected box's hardware and software versions and the package
 * build date, and lets the user check for an update. onCreate fills the four text views once. The
 * box versions come from the CLBManager singleton and are replaced by placeholder text when no box
 * is connected or the box reports null. The build date is the timestamp of the classes.dex entry
 * inside the installed APK. upgrade logs a click event, starts the update check and registers a
 * listener that turns the returned status into a dialog or a toast.
 */
package com.app.chonglangbao.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.chonglangbao.CLBManager;
import com.app.chonglangbao.R;
import com.app.chonglangbao.ui.MyCustomDialog;
import com.app.chonglangbao.utils.AppUtil;
import com.tencent.stat.StatService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutActivity extends HeaderPanelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = (TextView) findViewById(R.id.txt_version);
        version.setText(getVersion());
        TextView hardVersion = (TextView) findViewById(R.id.txt_hard_version);
        hardVersion.setText(getHardVersion());
        TextView unmoveVersion = (TextView) findViewById(R.id.txt_unmove_version);
        unmoveVersion.setText(getSoftVersion());
        TextView updateTime = (TextView) findViewById(R.id.txt_date);
        updateTime.setText(getApkUpdateTime(this));

    }
    /**
     * Returns the "not connected" text when no box is attached. When a box is attached but reports
     * a null version, returns the unknown-version text instead.
     */
    private String getHardVersion(){
        CLBManager instance = CLBManager.instance(this);
        String hardVersion ;
        if(instance.isConnectBox()){
            hardVersion = instance.getHardwareVersion();
            if(hardVersion == null){
                hardVersion = "未知版本号";
            }
        }else{
            hardVersion = "未连接";
        }
        return hardVersion;
    }

    /**
     * Follows the same rules as getHardVersion, but reads the software version.
     */
    private  String  getSoftVersion(){
        CLBManager instance = CLBManager.instance(this);
        String softVersion ;
        if(instance.isConnectBox()){
            softVersion = instance.getSoftwareVersion();
            if(softVersion == null){
                softVersion = "未知版本号";
            }
        }else{
            softVersion = "未连接";
        }
        return softVersion;
    }

    /**
     * Any failure in the package lookup is swallowed, so the method returns the unknown-version
     * default rather than throwing.
     */
    public  String getVersion(){
        String version="未知版本号";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        }catch (Exception e){

        }
        return  version;
    }

    /**
     * Opens the installed APK at sourceDir as a zip file and reads the stored time of its
     * classes.dex entry. That time is formatted as yyyy-MM-dd in the default time zone. If
     * anything fails, including a missing entry, the exception is printed and "" is returned. The
     * finally block closes the zip on both the success path and the failure path.
     */
    public static String getApkUpdateTime(Context context) {
        ZipFile zf = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            ApplicationInfo appinfo = info.applicationInfo;

            String sourceDir = appinfo.sourceDir;
            zf = new ZipFile(sourceDir);

            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            return format.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
    public void upgrade(View view){
        // Records a "button_click" custom event with name=check_update before the update check
        // runs.
        Properties prop=new Properties();
        prop.setProperty("name", "check_update");
        StatService.trackCustomKVEvent(AboutActivity.this, "button_click", prop);
        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateAutoPopup(true);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

            @Override
            public void onUpdateReturned(int updateStatus,
                                         UpdateResponse updateInfo) {
                // Status 0 opens the update dialog with the response, UpdateStatus.No opens an
                // "already latest" dialog, and 3 shows a timeout toast. Any other status does
                // nothing.
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(AboutActivity.this, updateInfo);
                        break;
                    case UpdateStatus.No: // has no update
                        // The dialog's callback ignores its result, and any exception while
                        // building or showing the dialog is swallowed.
                        try {
                            MyCustomDialog dialog = new MyCustomDialog(AboutActivity.this, true,
                                    "更新提示", "亲,您当前版本已是最新版...",
                                    new MyCustomDialog.OnCustomDialogListener() {
                                        @Override
                                        public void back(boolean suc, String name) {
                                        }
                                    });
                            dialog.show();

                        }catch(Exception e){

                        }
                        break;
                    case 3: // time out
                        AppUtil.showTst(getApplicationContext(), "连接超时，请稍候重试");
                        break;
                }
            }
        });
    }
}
