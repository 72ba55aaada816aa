/*
 * Holds every SDK service as a lazily built singleton and hands them out through the
 * PilgrimServiceContainer.PilgrimServices getters. Services that need others get this container
 * and fetch them on demand, so services are built in order of first use; for example, asking for
 * requestExecutor first builds httpFactory. init must run before get. Each init call replaces the
 * container, so services built by an earlier one are not reused.
 */
package com.ixtaren.internal.pilgrim

import android.content.Context
import com.ixtaren.internal.data.db.DatabaseProvider
import com.ixtaren.internal.data.locations.LocationHistoryRepository
import com.ixtaren.internal.device.PilgrimLocationManager
import com.ixtaren.internal.device.PilgrimWifiManager
import com.ixtaren.internal.device.SignalCollector
import com.ixtaren.internal.logging.PilgrimLog
import com.ixtaren.internal.logging.PilgrimLogger
import com.ixtaren.internal.network.HttpFactory
import com.ixtaren.internal.network.PilgrimApi
import com.ixtaren.internal.network.RequestExecutor
import com.ixtaren.internal.notifications.PilgrimNotificationConfig
import com.ixtaren.internal.notifications.VisitsNotificationService
import com.ixtaren.internal.stopdetection.SpeedStrategyFactory
import com.ixtaren.pilgrim.PilgrimErrorReporter
import com.ixtaren.pilgrim.PilgrimSdkOptions

/** The one service container of the SDK; each service is created on first use. */
class CompletePilgrimServices private constructor(private val context: Context, private val options: PilgrimSdkOptions) :
        PilgrimServiceContainer.PilgrimServices {

    /**
     * by lazy defaults to synchronized initialization, so two threads asking at once still get one
     * instance.
     */
    private val settings by lazy { PilgrimSettings.load(context) }
    private val sdkPreferences by lazy { SdkPreferences(context) }
    private val databaseProvider by lazy { DatabaseProvider(context) }
    /**
     * The container itself fills both constructor arguments of PilgrimLog.
     */
    private val logger: PilgrimLogger by lazy { PilgrimLog(this, this) }
    private val errorReporter: PilgrimErrorReporter by lazy { RealPilgrimErrorReporter() }
    private val httpFactory by lazy { HttpFactory() }
    /**
     * The base URL comes from the options given to init and stays fixed for this container's life.
     */
    private val requestExecutor by lazy { RequestExecutor(httpFactory, options.apiBaseUrl) }
    private val api by lazy { PilgrimApi(this) }
    private val locationHistoryRepository by lazy { LocationHistoryRepository(databaseProvider) }
    private val notificationConfig by lazy { PilgrimNotificationConfig(sdkPreferences) }
    private val speedStrategyFactory by lazy { SpeedStrategyFactory() }
    /**
     * VisitsNotificationService reads notificationConfig, sdkOptions and logger back through this
     * container when it runs.
     */
    private val visitNotificationService by lazy { VisitsNotificationService(this) }
    private val locationManager by lazy { PilgrimLocationManager() }
    private val wifiManager by lazy { PilgrimWifiManager(databaseProvider) }
    private val signalCollector by lazy { SignalCollector() }

    /**
     * Each getter forces its lazy value on its first call.
     */
    override fun settings(): PilgrimSettings = settings
    override fun sdkOptions(): PilgrimSdkOptions = options
    override fun databaseProvider(): DatabaseProvider = databaseProvider
    override fun sdkPreferences(): SdkPreferences = sdkPreferences
    override fun requestExecutor(): RequestExecutor = requestExecutor
    override fun httpFactory(): HttpFactory = httpFactory
    override fun logger(): PilgrimLogger = logger
    override fun locationManager(): PilgrimLocationManager = locationManager
    override fun wifiManager(): PilgrimWifiManager = wifiManager
    override fun signalCollector(): SignalCollector = signalCollector
    override fun api(): PilgrimApi = api
    override fun errorReporter(): PilgrimErrorReporter = errorReporter
    override fun locationHistoryRepository(): LocationHistoryRepository = locationHistoryRepository
    override fun notificationConfig(): PilgrimNotificationConfig = notificationConfig
    override fun speedStrategyFactory(): SpeedStrategyFactory = speedStrategyFactory
    override fun visitNotificationService(): VisitsNotificationService = visitNotificationService

    companion object {
        /**
         * This is set only by init and is null until then.
         */
        private var instance: CompletePilgrimServices? = null

        @JvmStatic
        fun init(context: Context, options: PilgrimSdkOptions): CompletePilgrimServices =
                CompletePilgrimServices(context.applicationContext, options).also { instance = it }

        @JvmStatic
        fun get(): CompletePilgrimServices = instance ?: throw IllegalStateException("The Pilgrim SDK is not configured")
    }
}
