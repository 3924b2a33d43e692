/*
 * Builds and posts the station's ongoing, low-importance notification. The constructor registers
 * its channel, buildNotification turns a plain text into a notification, and updateNotification
 * reposts under NOTIF_ID with the speed and the connection count added. Both paths go through
 * builder, so each notification opens MainActivity when tapped and cannot be swiped away.
 */
package com.mellaria.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.mellaria.R
import com.mellaria.ui.MainActivity
import java.util.Locale

/**
 * The station's ongoing notification: its URL, then the speed and the connections as they change.
 */
class TransferNotificationManager(private val context: Context) {

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels exist only from API 26; re-creating a channel whose ID and values are unchanged
        // does nothing, so each new instance may run this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "MellaRia Station", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun buildNotification(text: String): Notification = builder(text).build()

    fun updateNotification(contentText: String, transferSpeed: Double, activeConnections: Int) {
        val text = contentText.ifEmpty { "MellaRia Station Active" }
        // Locale.US keeps a dot as the decimal sign; 1.234 and 3 give "1.23 MB/s · 3 connected".
        val stats = String.format(Locale.US, "%.2f MB/s · %d connected", transferSpeed, activeConnections)
        val notification = builder(text)
            .setSubText(stats)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text\n$stats"))
            .build()
        // Posting under an ID already shown replaces that notification.
        manager.notify(NOTIF_ID, notification)
    }

    private fun builder(text: String): NotificationCompat.Builder {
        // Request code 0 with FLAG_IMMUTABLE; Android 12 and later reject a PendingIntent without
        // a mutability flag.
        val openApp = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // setOnlyAlertOnce keeps frequent updates from sounding or vibrating again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_logo)
            .setContentTitle("MellaRia Station")
            .setContentText(text)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
    }

    private companion object {
        const val CHANNEL_ID = "mellaria_station"
    }
}
