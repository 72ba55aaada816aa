/*
 * On launch, logs any intentUrl extra, then configures the SDK through with and starts it. The
 * configuration is a LogcatNotificationHandler plus the API base URL read from string resources.
 */
package com.dalrilia.android

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.ixtaren.pilgrim.PilgrimSdk
import com.ixtaren.pilgrim.PilgrimSdkOptions

/** The app's start: logs the forwarded launch URL, then configures and starts the Pilgrim SDK. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no intentUrl extra, getStringExtra gives null and the template prints "null".
        Log.i(LogcatNotificationHandler.TAG, "intentUrl: ${intent.getStringExtra("intentUrl")}")
        PilgrimSdk.with(applicationContext, PilgrimSdkOptions(LogcatNotificationHandler()).apply {
            apiBaseUrl = getString(R.string.api_base_url)
        })
        PilgrimSdk.start(this)
    }
}
