/*
 * Configures the Batch push SDK once at process start. It sets the key and registers Batch's
 * activity lifecycle helper. It also sets the color, the large and small icons and the channel ID
 * used for its notifications.
 */
package com.dornetec

import android.app.Application
import android.graphics.BitmapFactory

import com.batch.android.Batch
import com.batch.android.BatchActivityLifecycleHelper
import com.batch.android.Config
import com.dornetec.utils.Constants

class Dornetec: Application() {

    override fun onCreate() {
        super.onCreate()

        Batch.setConfig(Config("YOUR_BATCH_API_KEY"))
        registerActivityLifecycleCallbacks(BatchActivityLifecycleHelper())
        Batch.Push.setNotificationsColor(resources.getColor(R.color.colorNotification))
        Batch.Push.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        Batch.Push.setSmallIconResourceId(R.drawable.ic_logo_notification)
        Batch.Push.getChannelsManager().setChannelIdOverride(Constants.RemoteNotification.CHANNEL_ID)
    }
}
