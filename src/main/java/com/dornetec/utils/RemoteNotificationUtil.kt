/*
 * Connects the Batch push SDK to the current user and sets up the high-importance notification
 * channel.
 */
package com.dornetec.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.batch.android.Batch

class RemoteNotificationUtil {
    companion object {
        /**
         * The string template turns a null id into the text "null". To clear the identifier, use
         * deRegisterUserId, which passes a real null.
         */
        fun registerUserId(userId: Int?) {
            Batch.User.editor()
                .setIdentifier("$userId")
                .save();
        }

        fun deRegisterUserId() {
            Batch.User.editor()
                .setIdentifier(null)
                .save();
        }

        fun createNotificationChannel(appCompatActivity: AppCompatActivity) {
            // Notification channels exist only from API 26, so older devices skip this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = "Acme Channel"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(
                    Constants.RemoteNotification.CHANNEL_ID,
                    name,
                    importance
                )
                val notificationManager =
                    appCompatActivity.getSystemService(AppCompatActivity.NOTIFICATION_SERVICE) as NotificationManager;
                // Android treats a repeat call with the same id as an update that keeps the
                // existing importance, so running this on every launch is harmless.
                notificationManager.createNotificationChannel(channel);
                NotificationCompat.Builder(appCompatActivity, Constants.RemoteNotification.CHANNEL_ID)
                    .setChannelId(Constants.RemoteNotification.CHANNEL_ID)
            }
        }
    }
}
