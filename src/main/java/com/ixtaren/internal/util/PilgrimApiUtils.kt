package com.ixtaren.internal.util

import android.os.Build

import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.data.db.DatabaseProvider
import com.ixtaren.internal.data.db.tables.BatteryWatcherTable
import com.ixtaren.internal.data.db.tables.BeaconTrailsTable
import com.ixtaren.internal.data.db.tables.LocationHistoryTable
import com.ixtaren.internal.data.db.tables.TransitionActivityTable
import com.ixtaren.internal.data.db.tables.WifiTrailsTable
import com.ixtaren.internal.models.BeaconTrailPoint
import com.ixtaren.internal.models.LocationHistoryPoint
import com.ixtaren.internal.api.types.TrailPoint
import com.ixtaren.internal.models.TransitionActivityTrailPoint
import com.ixtaren.internal.models.WifiTrailPoint
import com.ixtaren.internal.network.request.FoursquareRequest
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer
import com.ixtaren.internal.pilgrim.PilgrimSettings
import com.ixtaren.pilgrim.BuildConfig
import com.google.gson.reflect.TypeToken

/**
 * This is a collection of utilities which are used make calls to the Pilgrim backend.
 */
internal object PilgrimApiUtils {
    /**
     * Returns the auth and carrier in a "map" field instead of as explicit fields.
     * @return a base64 encoded, gzipped string.
     */
    @JvmStatic
    fun getDeviceObjectForApi(locationAuth: String, carrier: String?): String {
        // Auth is always present. Carrier is added below only when it has non-blank text, so a
        // null, empty or whitespace carrier leaves the key out of the JSON.
        val deviceInfo = mutableMapOf("locationAuth" to locationAuth)

        if (!carrier.isNullOrBlank()) {
            deviceInfo["carrier"] = carrier
        }

        // The JSON text is gzipped first, and the compressed bytes are then Base64 encoded so they
        // can travel as a string parameter.
        val deviceGzipped = gzip(Fson.toJson(deviceInfo))
        return String(Base64Utils.encode(deviceGzipped))
    }

    /**
     * Returns a base64 encoded, gzipped string with all trail-related data encoded for a trail-related API call.
     */
    @JvmStatic
    fun getTrailForApi(settings: PilgrimSettings, historyPoints: List<LocationHistoryPoint>): String {
        // Only location history goes into this payload. WiFi, beacon and motion are passed as
        // empty lists, so the result holds just the filtered location points.
        return encodeTrailPoints(
                settings,
                historyPoints,
                emptyList(), // WiFi Points
                emptyList(), // Beacon Points
                emptyList()) // Motion Points
    }

    /**
     * Returns the SDK user agent with version, build, OS release and device model.
     */
    @JvmStatic
    val userAgentString: String
        get() {
            return try {
                String.format("com.ixtaren.pilgrimsdk.android:%s:%s:%s:%s:release", BuildConfig.SDK_VERSION,
                        BuildConfig.API_VERSION, Build.VERSION.RELEASE, Build.MODEL)
            } catch (ex: Exception) {
                "com.ixtaren.pilgrimsdk.android"
            }
        }

    /**
     * If battery history is enabled, adds the current battery history to [request] and clears the battery watcher
     */
    fun addBatteryParamsForApiCall(services: PilgrimServiceContainer.PilgrimServices, request: FoursquareRequest.Builder<*>) {
        if (services.settings().isBatteryLoggingEnabled) {
            services.databaseProvider()
                    .getTable(BatteryWatcherTable::class.java).apply {
                        // History is read before the table is cleared so the snapshot is not lost.
                        // After clear(), these entries exist only in the request parameter.
                        val batteryHistory = getBatteryHistoryForApi()
                        clear()
                        request.addParam("batteryHistory", batteryHistory)
                    }
        }
    }

    /**
     * Gets the history points and encodes (see: [encodeTrailPoints]). The results are added to [request]
     */
    fun addHistoryParamsForApiCall(services: PilgrimServiceContainer.PilgrimServices, request: FoursquareRequest.Builder<*>, maxSize: Int) {
        // No "trails" param is added when getTrailsData returns null, which happens when every
        // trail-related setting is off.
        getTrailsData(services, maxSize)?.let {
            request.addParam("trails", it) }
    }

    /**
     * Gets the location history points from the database and returns them as a list of
     * historical points, with the most recent last.
     */
    fun getHistoryPoints(
            databaseProvider: DatabaseProvider,
            maxSize: Int) : List<LocationHistoryPoint> =
            databaseProvider
                    .getTable(LocationHistoryTable::class.java)
                    .queryPoints(LocationHistoryTable.LocationHistoryQueryBuilder()
                            .descending()
                            .limit(maxSize)).reversed()

    /**
     * Gets up to [maxSize] Beacon points from the database, in reverse of the query order.
     */
    fun getBeaconPoints(databaseProvider: DatabaseProvider, maxSize: Int): List<BeaconTrailPoint> =
            databaseProvider
                    .getTable(BeaconTrailsTable::class.java)
                    .queryPoints(maxSize)
                    .reversed()

    /**
     * Gets up to [maxSize] Wifi points from the database, in reverse of the query order.
     */
    fun getWifiPoints(databaseProvider: DatabaseProvider, maxSize: Int): List<WifiTrailPoint> =
            databaseProvider
                    .getTable(WifiTrailsTable::class.java)
                    .queryPoints(maxSize)
                    .reversed()

    /**
     * Gets up to [maxSize] [TransitionActivityTrailPoint]s from the database, in reverse of the query order.
     */
    fun getTransitionTrailPoints(databaseProvider: DatabaseProvider, maxSize: Int): List<TransitionActivityTrailPoint> =
            databaseProvider
                    .getTable(TransitionActivityTable::class.java)
                    .queryTransitionActivities(maxSize).reversed()

    /**
     * Returns a base64 encoded, gzipped string with all trail-related data encoded for an API call, or null when
     * history, motion and signal logging and beacon scanning are all disabled in [PilgrimSettings].
     */
    fun getTrailsData(services: PilgrimServiceContainer.PilgrimServices, maxSize: Int) : String? {
        val settings = services.settings()
        val beaconScan = settings.beaconScan
        // Enabling any one source causes all four tables to be read. Per-kind filtering happens
        // later in encodeTrailPoints, not here. A null beaconScan counts as disabled.
        return if(settings.isMotionHistoryLoggingEnabled ||
                settings.isHistoryLoggingEnabled ||
                settings.isSignalHistoryLoggingEnabled ||
                (beaconScan != null && beaconScan.isEnabled)) {
            // Each table is capped at maxSize on its own, so the combined list can hold up to 4 ×
            // maxSize points. For example, maxSize 50 allows up to 200 points.
            encodeTrailPoints(
                    settings,
                    getHistoryPoints(services.databaseProvider(), maxSize),
                    getWifiPoints(services.databaseProvider(), maxSize),
                    getBeaconPoints(services.databaseProvider(), maxSize),
                    getTransitionTrailPoints(services.databaseProvider(), maxSize)
            )
        } else {
            null
        }
    }

    /**
     * Returns a base64 encoded, gzipped string with all trail-related data encoded for a trail-related API call,
     * each point filtered by the privacy settings in [settings].
     */
    private fun encodeTrailPoints(
            settings: PilgrimSettings,
            locationPoints: List<LocationHistoryPoint>,
            wifiPoints: List<WifiTrailPoint>,
            beaconPoints: List<BeaconTrailPoint>,
            transitionPoints: List<TransitionActivityTrailPoint>): String {

        val isLocationEnabled = settings.isHistoryLoggingEnabled
        val isMotionEnabled = settings.isMotionHistoryLoggingEnabled
        val isSignalEnabled = settings.isSignalHistoryLoggingEnabled
        // A missing beaconScan config is treated as beacon scanning being off.
        val isBeaconEnabled = settings.beaconScan?.isEnabled ?: false

        // Every point, whatever its kind, is filtered with all four flags. map keeps one output
        // per input, so no point is dropped here.
        val locationTrails = locationPoints
                .map { it.toTrailPoint().filteredForPrivacySettings(
                        isLocationEnabled, isMotionEnabled, isSignalEnabled, isBeaconEnabled) }.toMutableList()
        val wifiTrails = wifiPoints
                .map { it.toTrailPoint().filteredForPrivacySettings(
                        isLocationEnabled, isMotionEnabled, isSignalEnabled, isBeaconEnabled) }.toMutableList()
        val transitionTrails = transitionPoints.map {
            it.toTrailPoint().filteredForPrivacySettings(
                    isLocationEnabled, isMotionEnabled, isSignalEnabled, isBeaconEnabled) }.toMutableList()
        val beaconTrails = beaconPoints.map {it.toTrailPoint().filteredForPrivacySettings(
                isLocationEnabled, isMotionEnabled, isSignalEnabled, isBeaconEnabled) }.toMutableList()

        // The lists are concatenated in the order location, WiFi, transition, beacon. They are not
        // merged by time, so each kind is ordered only within its own block.
        val trailPoints = ArrayList(locationTrails)
        trailPoints.addAll(wifiTrails)
        trailPoints.addAll(transitionTrails)
        trailPoints.addAll(beaconTrails)

        // The TypeToken supplies the List<TrailPoint> element type for serialization, since
        // ArrayList's generic type is erased at runtime.
        val json = Fson.toJson(trailPoints, object : TypeToken<List<TrailPoint>>() {})
        val gzippedJson = gzip(json)
        return String(Base64Utils.encode(gzippedJson))
    }
}
