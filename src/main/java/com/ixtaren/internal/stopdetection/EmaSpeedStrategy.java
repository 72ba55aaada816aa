/*
 * Smooths fixes with an exponential moving average and derives a speed from consecutive smoothed
 * positions. That speed is compared with the stop-detect thresholds from settings to switch
 * between MOVING and STOPPED. All state lives in the fields: the last two smoothed locations, the
 * speed and the motion state.
 */
package com.ixtaren.internal.stopdetection;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.internal.api.types.GoogleMotionReading;
import com.ixtaren.internal.api.types.StopDetect;
import com.ixtaren.internal.api.types.StopDetectionAlgorithm;
import com.ixtaren.internal.models.WifiScanResult;
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer;
import com.ixtaren.internal.util.DistanceUtils;

import java.util.List;

/**
 * Exponential moving average of the fixes; speed is the distance between consecutive smoothed
 * locations over the time between the fixes.
 */
public class EmaSpeedStrategy extends BaseSpeedStrategy {
    /**
     * Each new fix and the previous smoothed location get equal weight, so a previous latitude of
     * 10.0 and a fix at 10.2 give 10.1.
     */
    private static final double ALPHA = 0.5;

    private MotionState motionState = MotionState.UNKNOWN;
    private FoursquareLocation previous;
    private FoursquareLocation smoothed;
    private double speed;

    @Override
    public LocationValidity shouldUseLatestLocation(FoursquareLocation location,
                                                    PilgrimServiceContainer.PilgrimServices services) {
        // An accuracy of 500 or more is rejected, so exactly 500 counts as low accuracy.
        if (location.getAccuracy() >= 500) return LocationValidity.LOW_ACCURACY;
        // smoothed carries the time of the last accepted fix, so a fix at the same time or earlier
        // is old. This also keeps the time difference in addLocation positive for fixes that pass
        // this check.
        if (smoothed != null && location.getTime() <= smoothed.getTime()) return LocationValidity.OLD_LOCATION;
        return LocationValidity.VALID;
    }

    @Override
    public void addLocation(FoursquareLocation location, GoogleMotionReading motionReading,
                            List<WifiScanResult> wifi, PilgrimServiceContainer.PilgrimServices services) {
        previous = smoothed;
        // On the first fix, averaging it with itself yields its own coordinates, and speed and
        // motion state keep their previous values.
        if (previous == null) {
            smoothed = average(location, location);
            return;
        }
        smoothed = average(location, previous);
        // The time difference is divided by 1000 to get a per-second rate: a distance of 50
        // between smoothed points 10000 apart in time gives 5.
        speed = DistanceUtils.distanceBetween(previous, smoothed) / ((smoothed.getTime() - previous.getTime()) / 1000.0);
        StopDetect stopDetect = services.settings().getStopDetect();
        // Speeds between the low and high thresholds leave the state unchanged. It therefore stays
        // UNKNOWN until a speed leaves that band, and afterwards keeps its last value while inside
        // it.
        if (speed > stopDetect.getHighThres()) {
            motionState = MotionState.MOVING;
        } else if (speed < stopDetect.getLowThres()) {
            motionState = MotionState.STOPPED;
        }
    }

    private static FoursquareLocation average(FoursquareLocation fix, FoursquareLocation last) {
        FoursquareLocation result = new FoursquareLocation(ALPHA * fix.getLat() + (1 - ALPHA) * last.getLat(),
                ALPHA * fix.getLng() + (1 - ALPHA) * last.getLng());
        // Accuracy and time come from the new fix alone; only latitude and longitude are averaged.
        result.setAccuracy(fix.getAccuracy());
        return result.time(fix.getTime());
    }

    @Override
    public MotionState getMotionState() {
        return motionState;
    }

    @Override
    public FoursquareLocation getCurrentSmoothedLocation() {
        return smoothed;
    }

    @Override
    public double getCurrentSpeed() {
        // Stays 0 until a second fix has been added.
        return speed;
    }

    @Override
    public String getDebugInfo() {
        // Two lines, the previous and the current smoothed location, with "none" for a null one.
        return describe(previous) + "\n" + describe(smoothed);
    }

    private static String describe(FoursquareLocation l) {
        return l == null ? "none" : l.getLat() + ", " + l.getLng() + " acc " + l.getAccuracy() + " at " + l.getTime();
    }

    @Override
    public StopDetectionAlgorithm getAlgorithmName() {
        return StopDetectionAlgorithm.EMA;
    }
}
