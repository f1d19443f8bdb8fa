package com.pelnevio.bibleoffline_pt_ra.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/** Storage downloads; its screens listen for the results it broadcasts locally. */
public class MyDownloadService extends Service {

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("download_completed");
        filter.addAction("download_error");
        return filter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
