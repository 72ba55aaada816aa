/*
 * Mutable settings handed to PilgrimSdk.with. Only the notification handler is required; every
 * other field has a default, such as a no-op exception handler and INFO logging. The foreground
 * notification text, title and icon fields hold resource ids, not the text itself.
 */
package com.ixtaren.pilgrim

import android.app.PendingIntent

class PilgrimSdkOptions(var notificationHandler: PilgrimNotificationHandler) {
    var exceptionHandler = PilgrimExceptionHandler { }
    var logLevel = LogLevel.INFO
    var isDebugLoggingEnabled = false
    var isForegroundServiceEnabled = false
    var foregroundNotificationText = R.string.pilgrim_foreground_notification_text
    var foregroundNotificationTitle = R.string.pilgrim_foreground_notification_title
    var foregroundNotificationIcon = R.drawable.pilgrim_ic_notification
    var foregroundNotificationChannelId = "pilgrim_channel"
    var foregroundNotificationTarget: PendingIntent? = null
    var apiBaseUrl = "http://127.0.0.1:8080/"
    var userInfo: PilgrimUserInfo? = null
}
