/*
 * Runs as a WorkManager job that posts the daily devotional reminder. doWork first checks the
 * "notification_enabled" preference, then makes sure the notification channel exists, and finally
 * builds and posts a notification that opens DevocionalDiarioActivity. The channel step must come
 * first because on Android 8 and later a notification sent to a channel that does not exist is not
 * shown.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.worker

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.DevocionalDiarioActivity

class DevotionalNotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = this.applicationContext.getString(R.string.notification_channel_name)
            val description: String = this.applicationContext.getString(R.string.notification_channel_description)
            
            // This id must match the one passed to NotificationCompat.Builder below. Creating a
            // channel that already exists does not reset the user's settings for it, so the call
            // can repeat on every run.
            val channel = NotificationChannel("devotional_channel", name, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = description
            
            val notificationManager = this.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            Log.d("DevotionalWorker", "Notification channel created or already exists.")
        }
    }

    private fun showNotification() {
        val intent = Intent(this.applicationContext, DevocionalDiarioActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // replaces any existing task so the devotional screen opens fresh.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("from_notification", true)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each run; FLAG_IMMUTABLE is required on Android 12 and later.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this.applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this.applicationContext, "devotional_channel")
            .setSmallIcon(R.drawable.img_amarela_not)
            .setContentTitle(this.applicationContext.getString(R.string.notification_channel_name))
            .setContentText(this.applicationContext.getString(R.string.notification_message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, if the runtime permission is missing the method returns
            // without posting, and the worker still reports success.
            if (ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.w("DevotionalWorker", "POST_NOTIFICATIONS permission not granted. Cannot show notification.")
                return
            }
        }

        val notificationManager = NotificationManagerCompat.from(this.applicationContext)
        // A fixed id means each new reminder replaces the previous one instead of stacking.
        val notificationId = 1001
        Log.d("DevotionalWorker", "Attempting to show notification.")
        notificationManager.notify(notificationId, builder.build())
    }

    override suspend fun doWork(): Result {
        Log.d("DevotionalWorker", "Worker starting...")
        // Check if notifications are enabled in SharedPreferences
        val prefs = this.applicationContext.getSharedPreferences("Options", Context.MODE_PRIVATE)
        // Defaults to true, so reminders are shown until the setting is stored as false.
        val isNotificationEnabled = prefs.getBoolean("notification_enabled", true)

        if (!isNotificationEnabled) {
            Log.i("DevotionalWorker", "Notifications are disabled by user setting. Skipping.")
            // Returning success means WorkManager does not retry a skipped run.
            return Result.success()
        }

        createNotificationChannel()
        showNotification()
        Log.d("DevotionalWorker", "Worker finished.")
        return Result.success()
    }
}
