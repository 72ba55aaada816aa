/*
 * Keeps the config as JSON in SdkPreferences.notificationConfig. current parses it again on every
 * call and falls back to a default NotificationConfig when Fson returns null, so callers always
 * get a config.
 */
package com.ixtaren.internal.notifications

import android.content.Context
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.api.types.NotificationConfig
import com.ixtaren.internal.pilgrim.SdkPreferences

/** The server's choice of which visit notifications reach the app, kept in the SDK preferences. */
class PilgrimNotificationConfig(private val prefs: SdkPreferences) {
    @Suppress("UNUSED_PARAMETER")
    fun updateConfig(context: Context, config: NotificationConfig) {
        prefs.notificationConfig = Fson.toJson(config)
    }

    fun current(): NotificationConfig =
            Fson.fromJson(prefs.notificationConfig, NotificationConfig::class.java) ?: NotificationConfig()
}
