/*
 * Declares the SDK's service lookups as small capability interfaces, so each consumer depends only
 * on the services it uses. PilgrimServices combines all of them. One object implementing it can
 * therefore be handed to anything that asks for a narrower interface, as
 * MotionDetectionStateMachine does when it passes its services to its providers.
 */
package com.ixtaren.internal.pilgrim

import com.ixtaren.internal.data.db.DatabaseProvider
import com.ixtaren.internal.data.locations.LocationHistoryRepository
import com.ixtaren.internal.device.PilgrimLocationManager
import com.ixtaren.internal.device.PilgrimWifiManager
import com.ixtaren.internal.device.SignalCollector
import com.ixtaren.internal.logging.PilgrimLogger
import com.ixtaren.internal.network.HttpFactory
import com.ixtaren.internal.network.PilgrimApi
import com.ixtaren.internal.network.RequestExecutor
import com.ixtaren.internal.notifications.PilgrimNotificationConfig
import com.ixtaren.internal.notifications.VisitsNotificationService
import com.ixtaren.internal.stopdetection.SpeedStrategyFactory
import com.ixtaren.pilgrim.PilgrimErrorReporter
import com.ixtaren.pilgrim.PilgrimSdkOptions

/** The SDK's services, split by what each consumer needs. */
interface PilgrimServiceContainer {

    interface HasSdkConfiguration {
        fun settings(): PilgrimSettings
        fun sdkOptions(): PilgrimSdkOptions
        fun databaseProvider(): DatabaseProvider
    }

    interface HasDeviceServices {
        fun locationManager(): PilgrimLocationManager
        fun wifiManager(): PilgrimWifiManager
        fun signalCollector(): SignalCollector
    }

    interface HasPilgrimLogger {
        fun logger(): PilgrimLogger
    }

    /**
     * Extends HasSdkConfiguration, so anything that can reach the request executor and preferences
     * can also reach settings, options and the database provider.
     */
    interface HasApiAndSdkConfiguration : HasSdkConfiguration {
        fun sdkPreferences(): SdkPreferences
        fun requestExecutor(): RequestExecutor
        fun httpFactory(): HttpFactory
    }

    /**
     * HasSdkConfiguration is inherited both directly and through HasApiAndSdkConfiguration; the
     * signatures are identical, so an implementation supplies each method once.
     */
    interface PilgrimServices : HasSdkConfiguration, HasDeviceServices, HasPilgrimLogger, HasApiAndSdkConfiguration {
        fun api(): PilgrimApi
        fun errorReporter(): PilgrimErrorReporter
        fun locationHistoryRepository(): LocationHistoryRepository
        fun notificationConfig(): PilgrimNotificationConfig
        fun speedStrategyFactory(): SpeedStrategyFactory
        fun visitNotificationService(): VisitsNotificationService
    }
}
