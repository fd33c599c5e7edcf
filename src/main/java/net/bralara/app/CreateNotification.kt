/*
 * Builds and posts notifications that reopen MainActivity when tapped, and cancels them by id.
 * createNotification chains buildNotification and then showNotif, and clearNotification removes a
 * notification using the same id.
 */
package net.bralara.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

const val TAG: String = "createNotification"

fun buildNotification(
  context: Context,
  title: String = "Error",
  text: String = "",
): Notification {
  Log.d(TAG, "buildNotification")
  
  val intent = Intent(context, MainActivity::class.java).apply {
    // Together these flags start MainActivity in a fresh task, clearing any activities already in
    // it.
    flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
  }

  // Request code 0 with an identical intent means every notification shares the same
  // PendingIntent.
  val pendingIntent = PendingIntent.getActivity(
    context,
    0,
    intent,
    PendingIntent.FLAG_IMMUTABLE
  )

  // On Android 8 and above a channel with this id must already exist, or the notification is not
  // shown.
  val builder = NotificationCompat.Builder(context, bralaraConfig.CHANNEL_ID)
    .setSmallIcon(R.drawable.ic_notification)
    .setContentTitle(title)
    .setContentText(text)
    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
    .setContentIntent(pendingIntent)
    .setAutoCancel(true)

  return builder.build()
}

fun showNotif(context: Context, notification: Notification, notification_id: Int) {
  // Any exception is logged and swallowed, so callers never see a failure.
  try {
    Log.d(TAG, "createNotification")
    with(NotificationManagerCompat.from(context)) {
      // Posting with an id that is already shown replaces that notification.
      notify(notification_id, notification)
    }
  } catch (e: Exception) {
    Log.e(TAG, "Error notifying : $e")
  }
}

fun createNotification(
  context: Context,
  title: String = "Error",
  text: String = "",
  notification_id: Int
){
  val notification = buildNotification(context, title, text)
  showNotif(context, notification, notification_id)
}

fun clearNotification(context: Context, notification_id: Int){
  NotificationManagerCompat.from(context).cancel(notification_id)
}
