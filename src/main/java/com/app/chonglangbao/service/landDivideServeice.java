/*
 * Opens the division database once on a worker thread, which creates the table on first run, and
 * then stops the service.
 */
package com.app.chonglangbao.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.app.chonglangbao.db.LandDivideDB;

/**
 * 准备行政区划数据库（建表）后自行结束
 */
public class landDivideServeice extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LandDivideDB.getInstance(landDivideServeice.this).getWritableDatabase();
                // stopSelf(startId) stops the service only if no later start has arrived, so
                // overlapping starts each complete their own open.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
