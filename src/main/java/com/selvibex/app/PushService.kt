package com.selvibex.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM messages and shows a notification. Data ("link") is the page MainActivity opens. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        getSharedPreferences("bb", Context.MODE_PRIVATE).edit().putString("fcm", token).apply()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // Wake the live monitor in MainActivity for every incoming push.
        MainActivity.pokeLive()
        val title = msg.notification?.title ?: msg.data["title"] ?: getString(R.string.app_name)
        // A push without a body shows nothing, but pokeLive() has already run.
        val body = msg.notification?.body ?: msg.data["body"] ?: return
        val link = msg.data["link"] ?: "/"             // deep-link target

        val open = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP reuses a running MainActivity instead of stacking another copy.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("link", link)
        }
        // This is also the PendingIntent request code. Distinct codes keep each notification's own
        // "link" extra, since FLAG_UPDATE_CURRENT would otherwise overwrite it. Two pushes in the
        // same millisecond share the id and replace each other.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val pi = PendingIntent.getActivity(
            this, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notif = NotificationCompat.Builder(this, "genel")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(ContextCompat.getColor(this, R.color.accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // notify() can throw SecurityException if POST_NOTIFICATIONS is missing — a push
        // arriving before the user grants it must not crash the service.
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(id, notif)
        } catch (_: SecurityException) { /* notifications not allowed — skip silently */ }
    }
}
