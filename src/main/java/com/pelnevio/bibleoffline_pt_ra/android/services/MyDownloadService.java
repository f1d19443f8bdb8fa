package com.pelnevio.bibleoffline_pt_ra.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.storage.FirebaseStorage;

/**
 * Downloads the Firebase Storage object at "extra_download_path" and tells the screens by a local broadcast:
 * "download_completed" with "extra_bytes_downloaded", or "download_error"; both carry "extra_download_path".
 */
public class MyDownloadService extends Service {

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter("download_completed");
        filter.addAction("download_error");
        return filter;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "action_download".equals(intent.getAction())) {
            String path = intent.getStringExtra("extra_download_path");
            FirebaseStorage.getInstance().getReference().child(path).getBytes(Long.MAX_VALUE)
                    .addOnSuccessListener(bytes -> finish(new Intent("download_completed")
                            .putExtra("extra_bytes_downloaded", (long) bytes.length), path, startId))
                    .addOnFailureListener(e -> finish(new Intent("download_error"), path, startId));
        }
        return START_REDELIVER_INTENT;
    }

    private void finish(Intent broadcast, String path, int startId) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtra("extra_download_path", path));
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
