/*
 * Tracks the state of a router box reached over the phone's Wi-Fi and wraps the app's server
 * requests. A process-wide singleton created by instance() holds the application context and a
 * connectivity receiver. When Wi-Fi comes up, the receiver runs a UDP handshake with the Wi-Fi
 * gateway on a worker thread, then fetches the box's status record, splits it into fields and
 * broadcasts CLBBOX_CONNECTED_CHANGE. Requests are framed by packageData, sent by handle/_handle
 * with retries and decoded by parseData. instance() must run before any box call, because _handle
 * reads the singleton's context. The remaining methods post parameter maps to server endpoints or
 * read and write small SharedPreferences stores.
 */
package com.app.chonglangbao;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.app.chonglangbao.activity.WifiPwdSettingActivity;
import com.app.chonglangbao.inter.JsonCallBack;
import com.app.chonglangbao.model.TrafficCard;
import com.app.chonglangbao.ui.TitleAndValueView;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.HttpClientUtil;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CLBManager {

    /**
     * Broadcast action sent when the connection state is recomputed; listeners then read the
     * getters again.
     */
    public static final String CLBBOX_CONNECTED_CHANGE = "CLBBOX_CONNECTED_CHANGE";
    public static final String CLBBOX_RC4_KEY = "RC4_KEY_PLACEHOLDER";

    /**
     * The single instance created by instance(). _handle reads its context, so a box call made
     * before instance() hits a NullPointerException inside _handle's try and returns null.
     */
    private static CLBManager self;

    /**
     * Always the application context, set in instance(), so the long-lived singleton never holds
     * an Activity.
     */
    private Context context;
    /**
     * Card number from field 3 of the status reply, cut to 19 characters when it is 20 long;
     * getCurrentDeviceId returns it trimmed.
     */
    private String iccid;
    private String macAdaress;//mac地址
    private String wifiName;// wifi名称
    private String wifiPwd;// wifi密码
    /**
     * Set true only by checkBoxWifi after a matching handshake. It is cleared by reset() and by
     * networkReceiver when the active network is not connected Wi-Fi. Worker threads and the
     * receiver both write it.
     */
    private boolean isConnected;//是否连接到盒子
    private String netType;//网络类型
    private String deviceSeq;//盒子序列号
    private String connectedDeviceNum;//盒子下连接的设备数
    private String runningTime;//盒子运行时间
    private long uploadFlow;//上传流量
    private long downloadFlow;//下载流量
    private String hardwareVersion;//硬件版本号
    private String softwareVersion;//软件版本号
    /**
     * Raw signal value from field 8; getSignalIntensity grades it by absolute value. It is 3 when
     * the field can't be parsed and after reset().
     */
    private int signalIntensity;//信号强度
    private boolean isValidCard;//当前ICCID是否有效
    /**
     * Changed only through setLeftTraffic; reset() leaves it untouched, as it does alias and
     * ServiceProvider.
     */
    private long leftTraffic;//剩余流量
    private String alias=null;
    private String ServiceProvider;
    /**
     * Raw text of status field 17, which parseData reads with a two-byte length prefix;
     * blackDevices holds field 18, read the same way.
     */
    private String connectDevices;
    private String blackDevices;

    public String getConnectDevices(){
        return  connectDevices;
    }

    public void setConnectDevices(String devices){
        connectDevices = devices;
    }

    public String getServiceProvider(){
        return  ServiceProvider;
    }

    public void setServiceProvider(String provider){
        ServiceProvider = provider;
    }

    public String getBlackDevices(){
        return  blackDevices;
    }

    public void setBlackDevices(String blackDevices){
        this.blackDevices = blackDevices;
    }

    public String getAlias(){
        return alias;
    }



    public void setAlias(String alias){
        this.alias = alias;
    }

    /**
     * Runs the handshake on a new thread so the up to three one-second UDP waits in handle() stay
     * off the caller's thread. It sends type 0, action 1 with the length-prefixed probe text and
     * checks every parsed reply field against the expected answer, ignoring case. On a match it
     * marks the box connected and loads the status record on the same thread. Only then does it
     * broadcast, so receivers find the fields already filled.
     */
    public void checkBoxWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ret = handle(0, 1, packageData("Whoareyou?"));
                    // Writes the reply bytes to woshou.txt on external storage before parsing; a
                    // null reply is written as the text null.
                    saveDoc(ret,"woshou.txt");
                    ArrayList<String> retList = parseData(ret);
                    for (String s : retList
                            ) {
                        if ("IamMIP903".equalsIgnoreCase(s)) {
                            isConnected = true;
                            getBoxInfo();
                            context.sendBroadcast(new Intent(CLBBOX_CONNECTED_CHANGE));
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on no reply, no matching field or an exception. All box fields are
                // cleared, but unlike the success path no broadcast is sent here.
                reset();
            }
        }).start();
    }


    /**
     * Builds the path on the external storage root. A missing file is created empty. An existing
     * one is deleted, and the FileOutputStream that saveDoc opens next creates it again, so old
     * content never survives.
     */
    public File createSDFile(String fileName) throws IOException {
        String SDPATH = Environment.getExternalStorageDirectory().getPath();
        File file = new File(SDPATH + "//" + fileName);
        if (!file.exists()) {
            file.createNewFile();
        }else{
            file.delete();
        }
        return file;
    }

    //将盒子返回的数据存储到文件
    private void saveDoc(byte[] ret, String fileName) {
        try {
            // Stores the decimal list form, not the raw bytes: bytes {1, -2} become the text [1,
            // -2].
            String text = Arrays.toString(ret);
            File file = createSDFile(fileName);
            FileOutputStream os = new FileOutputStream(file);
            os.write(text.getBytes());
            os.flush();
            os.close();
            AppUtil.showTst(context, "数据保存成功...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every box-reported field to its disconnected value. signalIntensity becomes 3 and
     * connectedDeviceNum becomes "0". After a reset, getSignalIntensity shows the top grade and
     * getConnectedDeviceNum returns "0" rather than its "1" fallback.
     */
    private void reset() {
        macAdaress = null;
        deviceSeq = null;
        wifiName = null;
        iccid = null;
        wifiPwd = null;
        netType = null;
        isValidCard = false;
        isConnected = false;
        signalIntensity = 3;
        connectedDeviceNum = "0";
        hardwareVersion = null;
        softwareVersion = null;
        runningTime = null;
        uploadFlow = 0;
        downloadFlow = 0;
        connectDevices = null;
        blackDevices = null;
    }

    @Override
    public String toString() {
        // Lists the box fields and the receiver; leftTraffic, alias, ServiceProvider and the two
        // device lists are left out.
        return "CLBManager{" +
                "context=" + context +
                ", iccid='" + iccid + '\'' +
                ", macAdaress='" + macAdaress + '\'' +
                ", wifiName='" + wifiName + '\'' +
                ", wifiPwd='" + wifiPwd + '\'' +
                ", isConnected=" + isConnected +
                ", netType='" + netType + '\'' +
                ", deviceSeq='" + deviceSeq + '\'' +
                ", connectedDeviceNum='" + connectedDeviceNum + '\'' +
                ", runningTime='" + runningTime + '\'' +
                ", uploadFlow=" + uploadFlow +
                ", downloadFlow=" + downloadFlow +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", signalIntensity=" + signalIntensity +
                ", isValidCard=" + isValidCard +
                ", networkReceiver=" + networkReceiver +
                '}';
    }

    /**
     * Requests the status record (type 0, action 2, no payload) and maps fields by position: 0
     * MAC, 1 serial, 2 Wi-Fi name, 3 ICCID, 4 password, 5 network type, 7 card flag, 8 to 14
     * signal, counts, versions and flows, 16 to 18 provider and device lists; 6 and 15 are not
     * read. A reply with fewer than 19 fields throws at the first missing index and the catch
     * swallows it. Fields read before that point stay updated and the Realm write is skipped. A
     * null reply parses to an empty list and fails at index 0.
     */
    public void getBoxInfo() {
        try {
            byte[] ret = handle(0, 2, null);
            ArrayList<String> retList = parseData(ret);
            macAdaress = retList.get(0); // MAC地址
            deviceSeq = retList.get(1); // 序列号
            wifiName = retList.get(2); // WiFi名称
            iccid = retList.get(3); // 卡号
                // A 20-character card number is cut to its first 19 characters. Every other length
                // is kept as it is.
                if(iccid.length()==20){
                    iccid = iccid.substring(0,19);
                }
            // Stores the possibly shortened card number so getSSID can still return it after the
            // box is gone.
            CLBManager.saveSSID(context,iccid);
            wifiPwd = retList.get(4); // WiFi密码
            netType = retList.get(5); // 网络类型
            //  retList[6] 未使用
            //是否有流量
            isValidCard = "YES".equals(retList.get(7));
            setSignalIntensity(retList.get(8));
            setConnectedDeviceNum(retList.get(9));
            setHardwareVersion(retList.get(10));
            setSoftwareVersion(retList.get(11));
            setRunningTime(retList.get(12));
            setUploadFlow(retList.get(13));
            setDownloadFlow(retList.get(14));
            setServiceProvider(retList.get(16));
            setConnectDevices(retList.get(17));
            setBlackDevices(retList.get(18));
            // Records the card number in a single Realm transaction. The finally block closes the
            // Realm even when the write throws, and the outer catch then swallows the exception.
            Realm realm = Realm.getInstance(context);
            try {
                realm.beginTransaction();
                TrafficCard trafficCard = new TrafficCard();
                trafficCard.setIccid(iccid);
                realm.copyToRealmOrUpdate(trafficCard);
                realm.commitTransaction();
            } finally {
                realm.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void saveSSID(Context c,String ssid){
        // Skips only the literal text "null"; any other value replaces the stored one, and
        // commit() writes synchronously.
        if(!"null".equals(ssid)){
            SharedPreferences sp = c.getSharedPreferences("tempssid", Context.MODE_PRIVATE);
            sp.edit().putString("tempssid",ssid).commit();
        }
    }

    public static String getSSID(Context c){
        SharedPreferences sp = c.getSharedPreferences("tempssid", Context.MODE_PRIVATE);
        // Returns null until saveSSID has stored something.
        return sp.getString("tempssid",null);
    }

    /**
     * Text that is not a decimal integer falls back to 3.
     */
    private void setSignalIntensity(String sigalIntenCmd) {
        try {
            this.signalIntensity = Integer.parseInt(sigalIntenCmd);
        } catch (Exception e) {
            this.signalIntensity = 3;
        }
    }


    /**
     * Sets the card number directly, without the 19-character cut that getBoxInfo applies.
     */
    public void setICCID(String ICCID){
        this.iccid = ICCID;
    }

    private void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    private void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Parses a decimal byte count: "12345" gives 12345, and text such as "abc" gives 0.
     */
    private void setDownloadFlow(String downloadFlow) {
        try {
            this.downloadFlow = Long.parseLong(downloadFlow);
        } catch (Exception e) {
            this.downloadFlow = 0;
        }
    }

    /**
     * Same parsing rule as setDownloadFlow, falling back to 0.
     */
    private void setUploadFlow(String uploadFlow) {
        try {
            this.uploadFlow = Long.parseLong(uploadFlow);
        } catch (Exception e) {
            this.uploadFlow = 0;
        }
    }

    private void setRunningTime(String runningTime) {
        this.runningTime = runningTime;
    }

    private void setConnectedDeviceNum(String connectedDeviceNum) {
        this.connectedDeviceNum = connectedDeviceNum;
    }

    /**
     * Creates the singleton on the first call and registers networkReceiver for connectivity
     * changes that one time; later calls ignore their context argument. The lock covers creation
     * and registration together, so two threads can't both register.
     */
    public static CLBManager instance(Context c) {
        synchronized (CLBManager.class) {
            if (self == null) {
                self = new CLBManager();
                self.context = c.getApplicationContext();
                //监听网络变化
                self.context.registerReceiver(self.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        return self;
    }

    /**
     * Converts DhcpInfo.gateway, which keeps the first octet in its lowest byte, to dotted form:
     * 0x0101A8C0 gives 192.168.1.1. The box is addressed as the Wi-Fi gateway, so it is reachable
     * only while the phone is on that network.
     */
    static String getWIFIHostIp(Context context) {
        WifiManager wifi_Service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo wifiinfo = wifi_Service.getDhcpInfo();
        int ipAddress = wifiinfo.gateway;
        return (((ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "."
                + ((ipAddress >> 16) & 0xff) + "." + (ipAddress >> 24 & 0xff)));
    }

    /**
     * Frames one field as a single length byte followed by the text's bytes: "3G" becomes {2, '3',
     * 'G'}. Null or empty text gives the single byte {0}. The length is cast to a byte, so only
     * texts up to 127 bytes get a positive prefix.
     */
    static byte[] packageData(String what) {

        byte[] data = null;
        if(!TextUtils.isEmpty(what)){

            data = what.getBytes();
        }
        int i = data == null ? 0 : data.length;
        byte[] retData = new byte[i + 1];
        retData[0] = (byte) i;
        if (i > 0) {
            System.arraycopy(data, 0, retData, 1, i);
        }
        return retData;
    }

    /**
     * Builds a 32-byte header followed by the payload. Byte 0 holds the ASCII first digit of
     * iType, byte 8 that of iAction, bytes 16 and 17 fixed control values, and byte 24 onward the
     * total length in decimal ASCII; the payload starts at byte 32. For handle(0, 2, null) this is
     * 32 bytes with '0' at 0, '2' at 8 and "32" at 24. Only the first digit is stored, so action
     * 12 would go out as '1'.
     */
    static String packageData(int iType, int iAction, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }

        byte[] buf = new byte[data.length + 32];

        // type
        buf[0] = ("" + iType).getBytes()[0];

        // action
        buf[8] = ("" + iAction).getBytes()[0];

        // 控制
        buf[16] = 0x38;
        buf[17] = 0x1F;

        byte[] lengths = ("" + (data.length + 32)).getBytes();
        System.arraycopy(lengths, 0, buf, 24, lengths.length);

        System.arraycopy(data, 0, buf, 32, data.length);

        // Returned as a String; _handle turns it back into bytes with getBytes() before sending.
        return new String(buf);
    }

    /**
     * Decodes a reply into text fields, starting after the 32-byte header. Fields 17 and 18 carry
     * a two-byte big-endian length and all others a one-byte length; a zero length adds an empty
     * field. Parsing stops at the end of the array, at a whitespace-only field, or when a length
     * runs past the data and new String throws. A null reply gives an empty list.
     */
    static ArrayList<String> parseData(byte[] recv) {
        ArrayList<String> ret = new ArrayList<String>();

        // _handle returns the whole 1024-byte receive buffer, so the tail after the reply is
        // zeros. Capping empty entries at 20 stops that tail from adding hundreds of empty fields
        // while the loop walks past it.
        int max_len = 20;

        int index = 32;
        while (recv != null && index < recv.length) {
            // Positions 17 and 18 use two length bytes: {0x01, 0x2C} announces a 300-byte field,
            // more than one signed length byte can express.
            if (ret.size() == 17 || ret.size() == 18) {
                // Both length bytes must be present; a single trailing byte ends parsing.
                if (index + 1 >= recv.length) {
                    break;
                }
                if (recv[index] == 0 && recv[index + 1] == 0) {
                    ret.add("");
                    index += 2;
                } else {
                    byte[] len = new byte[]{recv[index], recv[index + 1]};
                    int len_int = byte2Short(len);

                    try {
                        String str = new String(recv, index + 2,
                                len_int);
                        if (str.trim().length() == 0) {
                            break;
                        } else {
                            ret.add(str);
                        }
                        index += 2 + len_int;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } else {
                // A zero length byte is an empty field; once 20 fields exist, such bytes are
                // stepped over without adding anything.
                if (recv[index] == 0) {
                    if (ret.size() < max_len) {
                        ret.add("");
                    }
                    index++;
                } else {
                    try {
                        // The length byte is signed, so a value above 127 reads as negative. new
                        // String then throws, and the catch ends parsing.
                        String str = new String(recv, index + 1, recv[index]);
                        if (str.trim().length() == 0) {
                            break;
                        } else {
                            ret.add(str);
                        }
                        // Moves past the length byte and the field: a length of 5 advances index
                        // by 6.
                        index += recv[index] + 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Big-endian: {0x01, 0x2C} gives 0x012C = 300. Masking each byte with 0xff prevents sign
     * extension, and results above 32767 come out negative because of the short cast.
     */
    static short byte2Short(byte[] b) {
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    /**
     * Tries _handle up to three times and returns the first non-null reply. With one-second
     * timeouts, an absent box costs about three seconds before null is returned. On the main
     * thread Android rejects the network call, and _handle's catch turns that into null, so
     * callers run this on worker threads.
     */
    static byte[] handle(int type, int action, byte[] what) {
        byte[] bs;
        for (int i = 0; i < 3; i++) {
            // 最多尝试三次
            if ((bs = _handle(type, action, what)) != null)
                return bs;
        }
        return null;
    }

    /**
     * Sends one framed request to UDP port 2223 at the gateway address and waits up to 1000 ms for
     * a single reply. Any failure, including a timeout or a missing context, yields null. The
     * socket is closed in finally on every path.
     */
    private static byte[] _handle(int type, int action, byte[] what) {



        byte[] recvBuf = null;
        DatagramSocket client = null;
        try {
            client = new DatagramSocket();
            client.setSoTimeout(1000);
            String send = packageData(type, action, what);
            byte[] sendBuf = send.getBytes();
            InetAddress addr = InetAddress.getByName(getWIFIHostIp(self.context));
            int port = 2223;
            DatagramPacket sendPacket = new DatagramPacket(sendBuf,
                    sendBuf.length, addr, port);
            client.send(sendPacket);
            recvBuf = new byte[1024];
            DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
            client.receive(recvPacket);
            // getLength is not used, so the caller receives all 1024 bytes, with zeros after the
            // reply.
            recvBuf = recvPacket.getData();
        } catch (Exception e) {
            e.printStackTrace();
            recvBuf = null;
        } finally {
            if (client != null)
                client.close();
        }
        return recvBuf;
    }

    /**
     * Returns the trimmed card number, or an empty string when none is known: a null iccid throws
     * inside the try, and the catch keeps the default.
     */
    public String getCurrentDeviceId() {
        String iccid = "";
        try {
            iccid = this.iccid.trim();
        } catch (Exception e) {
        }
        return iccid;
    }


    public long getLeftTraffic() {
        return leftTraffic;
    }

    public void setLeftTraffic(long leftTraffic) {
        this.leftTraffic = leftTraffic;
    }

    public boolean isConnectBox() {
        return isConnected;
    }

    /**
     * Sends type 0, action 3 with the new name and password as consecutive length-prefixed fields,
     * followed by two zero bytes because config is two bytes longer than both fields. Results are
     * reported on the UI thread of ac: no reply, or a first reply field other than YES, each shows
     * a toast. callback.onResult("ok") runs only on success, and with a null ac nothing is
     * reported and the callback never runs.
     */
    public void setBoxNameAndPwd(final Activity ac, final String nameStr, final String pwdStr,final WifiPwdSettingActivity.OnPswSetBack callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                final byte[] name = packageData(nameStr);
                byte[] pwd = packageData(pwdStr);
                byte[] config = new byte[name.length + 2 + pwd.length];
                System.arraycopy(name, 0, config, 0, name.length);
                System.arraycopy(pwd, 0, config, name.length, pwd.length);

                final byte[] ret = handle(0, 3, config);
                if (ac != null) {
                    if (ret == null) {
                        ac.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AppUtil.showTst(ac, "请检查是否连接到盒子");
                            }
                        });
                    } else {
                        final ArrayList<String> retList = parseData(ret);
                        ac.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!retList.isEmpty() && "YES".equals(retList.get(0))) {
                                    AppUtil.showTst(ac, "修改盒子信息成功");
                                    callback.onResult("ok");
                                } else {
                                    AppUtil.showTst(ac, "修改盒子信息失败");
                                }
                            }
                        });
                    }

                }
            }
        }).start();

    }

    /**
     * Sends type 0, action 3, the same action as setBoxNameAndPwd, with fixed name and password
     * texts, then the length-prefixed "3G" text, then the device name. The arraycopy offsets place
     * netType before mac even though mac is framed first. Only a missing reply is shown to the
     * user.
     */
    public void pullToBlack(final Activity ac, final String DeviceName) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                final byte[] name = packageData("123456789");
                byte[] pwd = packageData("111111111");
                byte[] mac = packageData(DeviceName);
                byte[] netType = packageData("3G");
                byte[] config = new byte[name.length + pwd.length + mac.length + netType.length];
                System.arraycopy(name, 0, config, 0, name.length);
                System.arraycopy(pwd, 0, config, name.length, pwd.length);
                System.arraycopy(netType, 0, config, name.length + pwd.length, netType.length);
                System.arraycopy(mac, 0, config, name.length + pwd.length + netType.length, mac.length);

                final byte[] ret = handle(0, 3, config);
                if (ac != null) {
                    if (ret == null) {
                        ac.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AppUtil.showTst(ac, "请检查是否连接到盒子");
                            }
                        });
                    } else {
                        final ArrayList<String> retList = parseData(ret);
                        ac.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!retList.isEmpty() && "YES".equals(retList.get(0))) {

                                } else {

                                }
                            }
                        });
                    }

                }
            }
        }).start();
    }

    /**
     * Sends type 0, action 4 with only the length-prefixed device name as payload; as in
     * pullToBlack, a toast appears only when no reply arrives.
     */
    public void  pullToWhite(final Activity ac, final String DeviceName) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                byte[] mac = packageData(DeviceName);
                byte[] config = new byte[mac.length];
                System.arraycopy(mac, 0, config, 0, mac.length);


                final byte[] ret = handle(0, 4, config);
                if (ac != null) {
                    if (ret == null) {
                        ac.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AppUtil.showTst(ac, "请检查是否连接到盒子");
                            }
                        });
                    } else {
                        final ArrayList<String> retList = parseData(ret);
                        ac.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!retList.isEmpty() && "YES".equals(retList.get(0))) {

                                } else {

                                }
                            }
                        });
                    }

                }
            }
        }).start();
    }

    public String getMacAdaress() {
        return macAdaress;
    }

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiPwd() {
        return wifiPwd;
    }

    public String getNetType() {
        return netType;
    }

    public String getDeviceSeq() {
        return deviceSeq;
    }

    public boolean isValidCard() {
        return isValidCard;
    }

    public String getConnectedDeviceNum() {
        // Falls back to "1" when the field is null or empty.
        return TextUtils.isEmpty(connectedDeviceNum) ? "1"
                : connectedDeviceNum;
    }

    /**
     * Returns an empty string instead of null before the first status read and after reset().
     */
    public String getRunningTime() {
        return runningTime == null ? "" : runningTime;
    }

    public long getUploadFlow() {
        return uploadFlow;
    }

    /**
     * Widens the long byte count to double.
     */
    public double getDownloadFlow() {
        return downloadFlow;
    }

    public String getHardwareVersion() {
        return hardwareVersion == null ? "" : hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion == null ? "" : softwareVersion;
    }


    public int getSignalStrength() {
        return signalIntensity;
    }

    /**
     * Grades signalIntensity by absolute value and writes the text and icon into the given view.
     * The bands are below 68, 68 to 89, 90 to 99, 100 to 109, then 110 and up; the two bands from
     * 90 to 109 share one icon but differ in text. For example, -75 gives 75, the second band, and
     * the default 3 falls in the first.
     */
    public void getSignalIntensity(TitleAndValueView signal) {
        String value;
        int res;
        int absSignal = Math.abs(signalIntensity);

        if (absSignal < 68) {
            res = R.mipmap.ic_sign_perfect;
            value = "优";
        } else if (absSignal < 90) {
            res = R.mipmap.ic_sign_better;
            value = "良";
        } else if (absSignal < 100) {
            res = R.mipmap.ic_sign_soso;
            value = "中";
        } else if (absSignal < 110) {
            res = R.mipmap.ic_sign_soso;
            value = "差";
        } else {
            res = R.mipmap.ic_sign_bad;
            value = "无信号";
        }

        signal.setValue(value);
        signal.setValueDrawable(res);

    }

    /**
     * On every connectivity broadcast, a connected Wi-Fi network starts a fresh handshake, which
     * broadcasts only on success. Any other state clears isConnected and broadcasts at once. The
     * previously read box fields are kept until reset() runs.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                checkBoxWifi();
            } else {
                isConnected = false;
                context.sendBroadcast(new Intent(CLBBOX_CONNECTED_CHANGE));
            }
        }
    };

    /**
     * Writes the image at cropImageUri as a JPEG at quality 90 to the external storage root,
     * replacing any earlier copy. If loading the bitmap throws, the file is not opened; a null
     * bitmap leaves an empty file.
     */
    public void backUpAvatar(Uri cropImageUri) {
        File path = Environment.getExternalStorageDirectory();
        File f = new File(path, "tecroll_avatar.jpg");
        if (f.exists()) {
            f.delete();
        }
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), cropImageUri);
            FileOutputStream out = new FileOutputStream(f);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes to the same file as the Uri overload but at quality 100; a null bitmap leaves an
     * empty file.
     */
    public void backUpAvatar(Bitmap bitmap) {
        File path = Environment.getExternalStorageDirectory();
        File f = new File(path, "tecroll_avatar.jpg");
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(f);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the type to the third-party unbind endpoint; the outcome reaches jsonCallBack through
     * HttpClientUtil.
     */
    public void unBindThird(String type, JsonCallBack jsonCallBack) {
        HttpClientUtil jsonCall = HttpClientUtil.getInstance(context);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("type", type);
        jsonCall.post(HttpRequestManager.getWCURL("/v1/users/third/unbind"), hashMap, jsonCallBack);
    }


    /**
     * Posts the token under access_token to the third-party lookup endpoint.
     */
    public void getThirdBind(String tocken, JsonCallBack jsonCallBack) {
        HttpClientUtil jsonCall = HttpClientUtil.getInstance(context);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("access_token", tocken);
        jsonCall.post(HttpRequestManager.getWCURL("/v1/users/third"), hashMap, jsonCallBack);
    }


    /**
     * Returns this app's PackageInfo, or null when the package manager can't find it.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    //绑定卡
    public static void bindIccid(Context c, String iccid, String nickName, JsonCallBack jsonCallBack) {
        // Sends alias only when nickName is non-null, and uses postBindIccid rather than the post
        // used by the other requests.
        HttpClientUtil jsonCall = HttpClientUtil.getInstance(c);
        HashMap<String, Object> hashMap = new HashMap<>();

        hashMap.put("iccid", iccid);
        if (nickName != null) {
            hashMap.put("alias", nickName);
        }
        jsonCall.postBindIccid(HttpRequestManager.getWCURL("/v1/cards/bind"), hashMap, jsonCallBack);
    }

    /**
     * Joins the card numbers with commas, so [a, b, c] becomes a,b,c, and sends them in one
     * request. The list must be non-empty, since an empty one makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    public static void unBindIccid(Context c, ArrayList<String> iccids, JsonCallBack jsonCallBack) {
        HttpClientUtil jsonCall = HttpClientUtil.getInstance(c);
        HashMap<String, Object> hashMap = new HashMap<>();
        StringBuilder iccidsString = new StringBuilder();
        for (int i = 0; i < iccids.size() - 1; i++) {
            iccidsString.append(iccids.get(i));
            iccidsString.append(",");
        }
        iccidsString.append(iccids.get(iccids.size() - 1));
        hashMap.put("iccid", iccidsString.toString());
        jsonCall.post(HttpRequestManager.getWCURL("/v1/cards/unbind"), hashMap, jsonCallBack);
    }


    //保存服务器获取的流量提示
    public static void saveNotice(Context context, String save, long time) {
        // Stores the notice text and its time together in the traffic_notice file; saveNoticeTime
        // updates only the time, and both getters read the same file.
        SharedPreferences noticeTraffic = context.getSharedPreferences("traffic_notice", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = noticeTraffic.edit();
        edit.putString("traffic_notice", save);
        edit.putLong("traffic_time", time);
        edit.commit();
    }

    public static void saveNoticeTime(Context context, long time) {
        SharedPreferences noticeTraffic = context.getSharedPreferences("traffic_notice", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = noticeTraffic.edit();
        edit.putLong("traffic_time", time);
        edit.commit();
    }

    //取出服务器获取的流量提示
    public static String getNoticeTraffic(Context context) {
        SharedPreferences noticeTraffic = context.getSharedPreferences("traffic_notice", Context.MODE_PRIVATE);
        // Returns "-1" when no notice has been saved.
        return noticeTraffic.getString("traffic_notice", "-1");
    }

    //取出服务器获取的流量时间
    @SuppressWarnings("ResourceType")
    public static long getNoticeTrafficTime(Context context) {
        SharedPreferences noticeTraffic = context.getSharedPreferences("traffic_notice", Context.MODE_PRIVATE);
        // Returns 0 when no time has been saved.
        return noticeTraffic.getLong("traffic_time", 0);
    }

    /**
     * @category ICCID信息查询
     */
    public static void getLeftTrafficCard(Context context, String iccid, JsonCallBack callback) {
        // A null iccid sends nothing, so the callback never fires.
        if(iccid!=null){
            HttpClientUtil jsonCall = HttpClientUtil.getInstance(context);
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("iccid", iccid);
            jsonCall.post(HttpRequestManager.getWCURL("/v1/cards/used/lookup"), hashMap, callback);
        }

    }

    //查询是否为特殊流量卡
    public static void checkIsSpecialCard(Context context, String iccid , JsonCallBack callBack){
        // Posts the card number under iccid; unlike getLeftTrafficCard, it has no null check, so a
        // null value is still put into the map.
        HttpClientUtil jsonCall = HttpClientUtil.getInstance(context);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("iccid", iccid);
        jsonCall.post(HttpRequestManager.getWCURL("/v1/fluxes/special/card"), hashMap, callBack);

    }

    //回调函数
    public interface OnCheckOrBindCardCallBack {
        //绑定
        int Type_Bind=1;
        //查询
        int Type_Check=2;
        /**
         * type is Type_Bind (1) or Type_Check (2) and tells the receiver which operation result
         * and isSuccess belong to.
         */
        void callBack(String result,boolean isSuccess,int type);
    }

    //我的积分查询
    public void getCurrentUserPoint(Context c,JsonCallBack callBack){
        HttpClientUtil jsonCall = HttpClientUtil.getInstance(c);
        HashMap<String, Object> hashMap = new HashMap<>();
        // Posts an empty parameter map.
        jsonCall.post(HttpRequestManager.getWCURL("/v1/points/show"), hashMap, callBack);
    }
    //积分查询
    public  void getPointByTocken(Context c,String PayTocken,JsonCallBack callBack) {

        HttpClientUtil jsonCall = HttpClientUtil.getInstance(c);
        HashMap<String, Object> hashMap = new HashMap<>();
        // Posts PayTocken under the key token.
        hashMap.put("token", PayTocken);
        jsonCall.post(HttpRequestManager.getWCURL("/v1/pay/token/point"), hashMap, callBack);
    }

    //查询活动
    public  void checkActivities(Context context,JsonCallBack callBack){
        HashMap<String, Object> hashMap = new HashMap<>();
        HttpClientUtil jsonCall = HttpClientUtil.getInstance(context);
        // Posts an empty map, like getCurrentUserPoint, to a different endpoint.
        jsonCall.post(HttpRequestManager.getWCURL("/v1/tips/active"), hashMap, callBack);

    }

    //流量卡昵称查询
    public void getAliasByIccid(Context c, String iccid, JsonCallBack callBack){
        HashMap<String, Object> hashMap = new HashMap<>();
        HttpClientUtil jsonCall = HttpClientUtil.getInstance(c);
        // Posts the card number under the key iccid.
        hashMap.put("iccid", iccid);
        jsonCall.post(HttpRequestManager.getWCURL("/v1/cards/show"), hashMap, callBack);
    }


}
