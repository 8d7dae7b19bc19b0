// Stand-in for the Batch push SDK (com.batch.android), which is not served here. It sends nothing and
// registers with no server: it keeps what the app hands it (the config, the push settings, the user
// identifier and the last new intent) so that the app's set-up, registering and clearing can be seen.
package com.batch.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap

object Batch {
    var config: Config? = null
        private set
    var lastIntent: Intent? = null
        private set

    fun setConfig(config: Config) {
        this.config = config
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        lastIntent = intent
    }

    object Push {
        /** What the setters below were given, by setting name. */
        val settings = mutableMapOf<String, Any?>()
        private val channelsManager = ChannelsManager()

        fun setNotificationsColor(color: Int) {
            settings["notificationsColor"] = color
        }

        fun setLargeIcon(icon: Bitmap?) {
            settings["largeIcon"] = icon
        }

        fun setSmallIconResourceId(resourceId: Int) {
            settings["smallIconResourceId"] = resourceId
        }

        fun getChannelsManager() = channelsManager
    }

    class ChannelsManager {
        var channelId: String? = null
            private set

        fun setChannelIdOverride(channelId: String?) {
            this.channelId = channelId
        }
    }

    object User {
        /** The identifier last saved by an editor; null when none is registered. */
        var identifier: String? = null
            private set

        fun editor() = Editor()

        class Editor {
            private var identifier: String? = null

            fun setIdentifier(identifier: String?): Editor {
                this.identifier = identifier
                return this
            }

            fun save() {
                User.identifier = identifier
            }
        }
    }
}
