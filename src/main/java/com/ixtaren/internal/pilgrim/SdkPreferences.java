/*
 * Wraps one private SharedPreferences file with typed getters and setters, one key per value. Each
 * setter commits through apply(), which updates the in-memory values at once and writes to disk in
 * the background, so a getter called right after a setter sees the new value. Two day-scoped
 * counters, fatal events and pings, store a count beside a day stamp kept under a second key. A
 * counter reads as zero when asked about any other day.
 */
package com.ixtaren.internal.pilgrim;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtaren.internal.api.Fson;
import com.ixtaren.internal.models.ConnectedWifiInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The SDK's small persistent state, in the SharedPreferences "PilgrimSdkPrefs". */
public class SdkPreferences {
    private static final String ENABLED = "enabled";
    private static final String GEOFENCE_AREA = "current_geofence_area";
    private static final String GEOFENCE_CHECKSUM = "geofence_checksum";
    private static final String FAILED_ATTEMPTS = "failed_request_submit_attempts";
    private static final String FAILED_TIME = "failed_request_submit_time";
    private static final String WIFI_INFO = "last_connected_wifi_info";
    private static final String WIFI_TIME = "last_connected_wifi_timestamp";
    private static final String REGION_UPDATE = "last_region_update";
    private static final String STOPPED_EXIT_TIME = "stopped_exit_time";
    private static final String FATAL_EVENTS = "fatal_events";
    private static final String PINGS = "pings";
    private static final String NOTIFICATION_CONFIG_CHECKSUM = "notification_config_checksum";
    private static final String USER_STATES = "user_states";
    private static final String NOTIFICATION_CONFIG = "notification_config";

    private final SharedPreferences prefs;

    public SdkPreferences(Context context) {
        // Every instance opens the same named file, so separate SdkPreferences objects share their
        // values.
        prefs = context.getSharedPreferences("PilgrimSdkPrefs", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() { return prefs.getBoolean(ENABLED, false); }

    public void setEnabled(boolean enabled) { prefs.edit().putBoolean(ENABLED, enabled).apply(); }

    /**
     * Returns null until set, as do the other plain string getters.
     */
    public String getCurrentGeofenceArea() { return prefs.getString(GEOFENCE_AREA, null); }

    public void setCurrentGeofenceArea(String area) { prefs.edit().putString(GEOFENCE_AREA, area).apply(); }

    public String getGeofenceChecksum() { return prefs.getString(GEOFENCE_CHECKSUM, null); }

    public void setGeofenceChecksum(String checksum) { prefs.edit().putString(GEOFENCE_CHECKSUM, checksum).apply(); }

    /**
     * The attempt count and the failure time both default to 0 when nothing has been stored.
     */
    public int getFailedRequestSubmitAttempts() { return prefs.getInt(FAILED_ATTEMPTS, 0); }

    public void setFailedRequestSubmitAttempts(int attempts) { prefs.edit().putInt(FAILED_ATTEMPTS, attempts).apply(); }

    public long getFailedRequestSubmitTime() { return prefs.getLong(FAILED_TIME, 0); }

    public void setFailedRequestSubmitTime(long time) { prefs.edit().putLong(FAILED_TIME, time).apply(); }

    public ConnectedWifiInfo getLastConnectedWifiInfo() {
        // Parses the JSON string written by setLastConnectedWifiInfo.
        return Fson.fromJson(prefs.getString(WIFI_INFO, null), ConnectedWifiInfo.class);
    }

    public long getLastConnectedWifiTimestamp() { return prefs.getLong(WIFI_TIME, 0); }

    public void setLastConnectedWifiInfo(ConnectedWifiInfo info) {
        // Info and timestamp go in one edit, so the timestamp records when this info was stored,
        // not when the network connected.
        prefs.edit().putString(WIFI_INFO, Fson.toJson(info)).putLong(WIFI_TIME, System.currentTimeMillis()).apply();
    }

    public long getLastRegionUpdate() { return prefs.getLong(REGION_UPDATE, 0); }

    public void setLastRegionUpdate(long time) { prefs.edit().putLong(REGION_UPDATE, time).apply(); }

    /**
     * Returns -1 when no stop exit time has been stored, unlike the 0 default the other times use.
     */
    public long getStoppedExitTime() { return prefs.getLong(STOPPED_EXIT_TIME, -1); }

    public void setStoppedExitTime(long time) { prefs.edit().putLong(STOPPED_EXIT_TIME, time).apply(); }

    public int getTotalFatalEventsForDay(Date day) { return countForDay(FATAL_EVENTS, day); }

    public void incrementTotalFatalEventsForDay(Date day) { incrementForDay(FATAL_EVENTS, day); }

    public int getTotalPingsForDay(Date day) { return countForDay(PINGS, day); }

    public void incrementTotalPingsForDay(Date day) { incrementForDay(PINGS, day); }

    public String getNotificationConfigChecksum() { return prefs.getString(NOTIFICATION_CONFIG_CHECKSUM, null); }

    public void setNotificationConfigChecksum(String checksum) { prefs.edit().putString(NOTIFICATION_CONFIG_CHECKSUM, checksum).apply(); }

    public String getUserStates() { return prefs.getString(USER_STATES, null); }

    public void setUserStates(String userStates) { prefs.edit().putString(USER_STATES, userStates).apply(); }

    public String getNotificationConfig() { return prefs.getString(NOTIFICATION_CONFIG, null); }

    public void setNotificationConfig(String config) { prefs.edit().putString(NOTIFICATION_CONFIG, config).apply(); }

    /** Each counter keeps only one day: the day it was last incremented. */
    private int countForDay(String key, Date day) {
        // The stored count is returned only when the stored day stamp matches the requested day; a
        // stamp for any other day, or no stamp, gives 0.
        return dayKey(day).equals(prefs.getString(key + "_day", null)) ? prefs.getInt(key, 0) : 0;
    }

    private void incrementForDay(String key, Date day) {
        // countForDay is read before the new stamp is written. On a new day the old count
        // therefore reads as 0 and the stored value becomes 1, while on the same day it rises by
        // one. Stamp and count are written in one edit.
        prefs.edit().putString(key + "_day", dayKey(day)).putInt(key, countForDay(key, day) + 1).apply();
    }

    private static String dayKey(Date day) {
        // Locale.US keeps the digits ASCII whatever the device locale, and day boundaries follow
        // SimpleDateFormat's default time zone. A fresh formatter per call avoids sharing a
        // SimpleDateFormat, which isn't thread-safe.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(day);
    }
}
