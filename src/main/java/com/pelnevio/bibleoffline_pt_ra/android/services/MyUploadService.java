package com.pelnevio.bibleoffline_pt_ra.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * "action_upload": stores the file {@code extra_file_uri} in Storage at {@code extra_child_name/extra_file_key} and
 * broadcasts locally "upload_completed" (with {@code extra_download_url}) or "upload_error", with {@code extra_file_uri}.
 */
public class MyUploadService extends Service {

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("upload_completed");
        filter.addAction("upload_error");
        return filter;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !"action_upload".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Uri fileUri = intent.getParcelableExtra("extra_file_uri");
        StorageReference ref = FirebaseStorage.getInstance().getReference()
                .child(intent.getStringExtra("extra_child_name") + "/" + intent.getStringExtra("extra_file_key"));
        try (InputStream in = getContentResolver().openInputStream(fileUri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            ref.putBytes(bytes.toByteArray())
                    .addOnSuccessListener(snapshot -> finish(startId, "upload_completed", Uri.parse(ref.toString()), fileUri))
                    .addOnFailureListener(e -> finish(startId, "upload_error", null, fileUri));
        } catch (Exception e) {
            finish(startId, "upload_error", null, fileUri);
        }
        return START_REDELIVER_INTENT;
    }

    private void finish(int startId, String action, Uri downloadUrl, Uri fileUri) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .putExtra("extra_download_url", downloadUrl)
                .putExtra("extra_file_uri", fileUri));
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
