/*
 * Runs as an Android foreground service with an ongoing notification. It requests fused location
 * updates delivered on its own HandlerThread and forwards each non-null batch to PilgrimEngine,
 * tagged as a foreground-service wakeup. onCreate builds the thread, client and callback. Each
 * onStartCommand posts the notification, cancels the previous request and issues a new one from
 * the current settings. onDestroy quits the thread, removes updates and stops the service.
 */
package com.ixtaren.pilgrim

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixtaren.api.types.LocationPriority
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.pilgrim.CompletePilgrimServices
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.util.concurrent.TimeUnit

class PilgrimForegroundService : Service() {


    /**
     * These lateinit fields are assigned in onCreate, and every other method depends on onCreate
     * having run first.
     */
    private lateinit var handlerThread: HandlerThread
    private val pilgrimServices: CompletePilgrimServices = CompletePilgrimServices.get()
    private lateinit var locationCallback: LocationCallback
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    companion object {

        /**
         * Matches by class name against at most 100 entries returned by the system.
         */
        @JvmStatic
        internal fun isRunning(context: Context) : Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (runningService in manager.getRunningServices(100)) {
                if (PilgrimForegroundService::class.java.name == runningService.service.className) {
                    return true
                }
            }
            return false
        }


    }

    /**
     * The channel passed to the builder is replaced by setChannelId, so the configured channel id
     * is the one used. The same text resource fills both the short and the expanded text.
     */
    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(applicationContext, "pilgrim_channel")
            .setContentText(getString(pilgrimServices.sdkOptions().foregroundNotificationText))
            .setContentIntent(pilgrimServices.sdkOptions().foregroundNotificationTarget)
            .setContentTitle(getString(pilgrimServices.sdkOptions().foregroundNotificationTitle))
            .setOngoing(true)
            .setSmallIcon(pilgrimServices.sdkOptions().foregroundNotificationIcon)
            .setChannelId(pilgrimServices.sdkOptions().foregroundNotificationChannelId)
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(pilgrimServices.sdkOptions().foregroundNotificationText)))
            .setWhen(System.currentTimeMillis())
            .build()
    }

    /**
     * Start listening for location changes.
     */
    private fun startLocationListening() {
        pilgrimServices.logger().addInternalLogNote(LogLevel.DEBUG, "Starting location listening in the foreground service")

        // The request is skipped only when both fine and coarse permissions are missing. The
        // service and its notification stay up regardless.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return
        }

        val pollingIntervalInSeconds = pilgrimServices.settings().pollingIntervalInSeconds
        // When stopDetect is absent, the fastest interval defaults to 60 seconds and the priority
        // to BALANCED.
        val fastestIntervalInSeconds = pilgrimServices.settings().stopDetect?.fastestIntervalInSeconds ?: 60L
        val locationPriority = pilgrimServices.settings().stopDetect?.locationPriority ?: LocationPriority.BALANCED

        val locationRequest = LocationRequest.create().apply {
            // Seconds become milliseconds, e.g. a polling interval of 300 becomes 300000.
            interval = TimeUnit.SECONDS.toMillis(pollingIntervalInSeconds)
            fastestInterval = TimeUnit.SECONDS.toMillis(fastestIntervalInSeconds)
            priority = locationPriority.systemValue
        }

        // Passing the thread's looper makes onLocationResult run on handlerThread rather than the
        // main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.looper)
    }

    /**
     * Clean up the foreground service
     */
    private fun stopForegroundWork() {
        handlerThread.quit()
        removeLocationUpdates()
        stopForeground(true)
        pilgrimServices.logger().addInternalLogNote(LogLevel.DEBUG, "Stopped Foreground service")
        stopSelf()
    }

    private fun removeLocationUpdates() {
        try {
            // Exceptions are swallowed so that teardown and restart still continue.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            // failures are ignored
        }
    }


    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? {
        pilgrimServices.logger().addInternalLogNote(LogLevel.DEBUG, "Binding to the foreground service")
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Create the HandlerThread on which location updates are delivered.
        handlerThread = HandlerThread("PilgrimForegroundService")
        handlerThread.start()

        // Create the location listener.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // One callback is created per service instance and reused on every start, which lets
        // removeLocationUpdates cancel the previous request.
        locationCallback = object: LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                super.onLocationResult(result)

                if (result == null) {
                    return
                }

                PilgrimEngine.get().submitLocations(result.locations, BackgroundWakeupSource.FOREGROUND_SERVICE)
            }
        }

        pilgrimServices.logger().addInternalLogNote(LogLevel.DEBUG, "Created the foreground service")
    }

    override fun onDestroy() {
        stopForegroundWork()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The same fixed id is used on every start, so repeated starts update one notification
        // rather than posting new ones.
        startForeground(752342342, buildNotification())

        removeLocationUpdates() // drop any earlier location request before starting a new one
        startLocationListening()
        pilgrimServices.logger().addInternalLogNote(LogLevel.DEBUG, "Starting Foreground service")

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY
    }

}
