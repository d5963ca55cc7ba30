/*
 * Started service that does no work of its own. Returning START_STICKY asks the system to recreate
 * it after the process is killed, and removing the app's task stops it.
 */
package com.app.chonglangbao;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 应用退到后台时启动：保持进程运行（盒子心跳、网络监听继续工作），任务被移除时结束
 */
public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
