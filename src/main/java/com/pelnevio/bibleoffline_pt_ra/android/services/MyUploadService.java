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
 * Uploads the file of "extra_file_uri" to Firebase Storage at extra_child_name/extra_file_key/<file name> and
 * tells the screens by a local broadcast: "upload_completed" with "extra_download_url", or "upload_error";
 * both carry "extra_file_uri".
 */
public class MyUploadService extends Service {

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter("upload_completed");
        filter.addAction("upload_error");
        return filter;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "action_upload".equals(intent.getAction())) {
            Uri fileUri = intent.getParcelableExtra("extra_file_uri");
            StorageReference ref = FirebaseStorage.getInstance().getReference()
                    .child(intent.getStringExtra("extra_child_name"))
                    .child(intent.getStringExtra("extra_file_key"))
                    .child(fileUri.getLastPathSegment());
            try (InputStream in = getContentResolver().openInputStream(fileUri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                ref.putBytes(bytes.toByteArray())
                        .addOnSuccessListener(s -> finish(new Intent("upload_completed")
                                .putExtra("extra_download_url", Uri.parse(ref.toString())), fileUri, startId))
                        .addOnFailureListener(e -> finish(new Intent("upload_error"), fileUri, startId));
            } catch (Exception e) {
                finish(new Intent("upload_error"), fileUri, startId);
            }
        }
        return START_REDELIVER_INTENT;
    }

    private void finish(Intent broadcast, Uri fileUri, int startId) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtra("extra_file_uri", fileUri));
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
