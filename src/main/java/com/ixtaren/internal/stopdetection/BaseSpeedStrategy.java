/*
 * Defines a speed-based stop detector. Callers check each fix with shouldUseLatestLocation, feed
 * accepted fixes to addLocation, and then read the resulting motion state, smoothed location and
 * speed. save() serializes the concrete strategy's own fields to the cached motion-state file, so
 * subclass state carries over between locations.
 */
package com.ixtaren.internal.stopdetection;

import android.content.Context;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.internal.api.Fson;
import com.ixtaren.internal.api.types.GoogleMotionReading;
import com.ixtaren.internal.api.types.StopDetectionAlgorithm;
import com.ixtaren.internal.logging.PilgrimLogger;
import com.ixtaren.internal.models.WifiScanResult;
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer;
import com.ixtaren.pilgrim.PilgrimCachedFileCollection;

import java.util.List;

/**
 * Turns a stream of fixes into a motion state; the state is saved between locations.
 */
public abstract class BaseSpeedStrategy {

    public enum MotionState {
        UNKNOWN, STOPPED, MOVING;

        public boolean isMoving() {
            return this == MOVING;
        }
    }

    public enum LocationValidity {
        VALID, OLD_LOCATION, LOW_ACCURACY;

        public boolean isValid() {
            return this == VALID;
        }
    }

    /**
     * Returns VALID, or the reason the fix should be skipped.
     */
    public abstract LocationValidity shouldUseLatestLocation(FoursquareLocation location,
                                                             PilgrimServiceContainer.PilgrimServices services);

    public abstract void addLocation(FoursquareLocation location, GoogleMotionReading motionReading,
                                     List<WifiScanResult> wifi, PilgrimServiceContainer.PilgrimServices services);

    public abstract MotionState getMotionState();

    public abstract FoursquareLocation getCurrentSmoothedLocation();

    public abstract double getCurrentSpeed();

    public abstract String getDebugInfo();

    public abstract StopDetectionAlgorithm getAlgorithmName();

    public void save(Context context, PilgrimLogger logger) {
        // toJson(this) serializes the runtime subclass, so every field of the concrete strategy is
        // written.
        PilgrimCachedFileCollection.saveRadarMotionState(context, Fson.INSTANCE.toJson(this));
    }
}
