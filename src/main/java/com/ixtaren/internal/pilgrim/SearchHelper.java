/*
 * Answers battery and location-type questions about one fixed location. Each getter queries the
 * platform or the cluster store afresh on every call rather than caching.
 */
package com.ixtaren.internal.pilgrim;

import android.content.Context;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.internal.clustering.PassiveCluster;
import com.ixtaren.internal.clustering.RegionAggregator;
import com.ixtaren.internal.util.PilgrimEngineUtils;
import com.ixtaren.internal.util.platform.PlatformLevel;
import com.ixtaren.pilgrim.LocationType;

/** Battery state and the known location type for one location that a search is made for. */
public class SearchHelper {
    private final Context context;
    private final PilgrimSettings settings;
    private final FoursquareLocation location;

    public SearchHelper(Context context, PilgrimSettings settings, FoursquareLocation location) {
        this.context = context;
        this.settings = settings;
        this.location = location;
    }

    public int getBattery() {
        return PlatformLevel.get().batteryLevel(context);
    }

    public boolean getBatteryOk() {
        // Reads the battery level again and lets PilgrimEngineUtils judge it against the settings.
        return PilgrimEngineUtils.isBatteryOk(context, settings, getBattery());
    }

    /** The type of the passive cluster that holds the location, else UNKNOWN. */
    public LocationType getLocationType() {
        // A location that lies in no known cluster gives null here, and so UNKNOWN.
        PassiveCluster cluster = RegionAggregator.INSTANCE.findClusterForLocation(context, location);
        return cluster != null ? cluster.getType() : LocationType.UNKNOWN;
    }
}
