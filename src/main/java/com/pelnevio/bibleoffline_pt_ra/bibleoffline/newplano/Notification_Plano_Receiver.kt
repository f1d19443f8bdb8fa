package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.pelnevio.bibleoffline_pt_ra.R

/**
 * The daily plan reminder: the alarm set by the plan screens (extras notId, titPlano, imgPlano) posts a
 * notification that opens the app.
 */
class Notification_Plano_Receiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.plano_menu), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_plano_icon)
            .setContentTitle(intent.getStringExtra("titPlano") ?: context.getString(R.string.plano_menu))
            .setContentText(context.getString(R.string.lembrete_plano))
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        manager.notify(intent.getIntExtra("notId", 0), builder.build())
    }

    companion object {
        private const val CHANNEL = "planos"
    }
}
