package com.alledex.uclassremoconlogin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Only what lets the app start it and ask whether it runs; the session comes later.
 */
public class UClassClientService extends Service {
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
