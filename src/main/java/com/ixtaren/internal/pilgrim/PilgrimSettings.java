/*
 * Keeps the engine's tunable settings in one object that is read from, and written back to, a
 * cached JSON file as a whole. load() builds the object, and setters and updateFromPilgrimConfig()
 * change it in memory. Nothing reaches disk until save() runs, either called directly or through
 * updateFromPilgrimConfig with save set. The field initialisers give the defaults that a new
 * instance starts from when no stored settings exist.
 */
package com.ixtaren.internal.pilgrim;

import android.content.Context;

import com.ixtaren.api.types.StopRegion;
import com.ixtaren.internal.api.Fson;
import com.ixtaren.internal.api.types.BeaconScan;
import com.ixtaren.internal.api.types.NextPing;
import com.ixtaren.internal.api.types.PilgrimConfig;
import com.ixtaren.internal.api.types.StopDetect;
import com.ixtaren.internal.api.types.StopDetectionAlgorithm;
import com.ixtaren.pilgrim.PilgrimCachedFileCollection;

/**
 * The SDK's settings, mostly set by the server's PilgrimConfig; persisted as JSON in the settings file.
 */
public class PilgrimSettings {
    private boolean mallModeEnabled = false;
    private boolean historyLoggingEnabled = true;
    private boolean signalHistoryLoggingEnabled = false;
    private boolean motionHistoryLoggingEnabled = true;
    private boolean batteryLoggingEnabled = true;
    private boolean trailEndpoint = true;
    private boolean stateMachineStopDetection = false;
    private boolean foregroundServiceWhileMoving = false;
    /**
     * newExitDetection, collectCarrierId and collectMallModeTrails have no setter and aren't
     * touched by updateFromPilgrimConfig, so they hold their defaults or whatever the stored JSON
     * held.
     */
    private boolean newExitDetection = false;
    private boolean collectCarrierId = false;
    private boolean collectMallModeTrails = true;
    /**
     * beaconScan and defaultPlaceSize are likewise only read in this class; beaconScan stays null
     * unless the stored JSON supplies it.
     */
    private BeaconScan beaconScan;
    private double defaultPlaceSize = 100;
    private int minBatteryLevel = 20;
    private NextPing nextPing;
    private long pollingIntervalInSeconds = 60;
    /**
     * Records why the interval was last set; the value "lowbattery" pins the interval against
     * sample-rate updates from the server config.
     */
    private String pollingIntervalWhy = "normal";
    /**
     * Stays zero until setSleepUntil is called.
     */
    private long sleepUntil;
    private StopDetect stopDetect = new StopDetect();
    private StopDetectionAlgorithm stopDetectionAlgo = StopDetectionAlgorithm.EMA;
    /**
     * Starts null and is filled either by setStopRegion or from a NextPing that carries a region.
     */
    private StopRegion stopRegion;

    public static PilgrimSettings load(Context context) {
        PilgrimSettings settings = Fson.fromJson(PilgrimCachedFileCollection.loadRadarSettings(context), PilgrimSettings.class);
        // When parsing the stored file yields null, a fresh instance with the field defaults is
        // returned instead, so callers never get null.
        return settings != null ? settings : new PilgrimSettings();
    }

    public void save(Context context) {
        // Writes every field of the object, replacing the previous file content.
        PilgrimCachedFileCollection.saveRadarSettings(context, Fson.toJson(this));
    }

    /**
     * Applies each non-null field of the server config; a new stop-detect sample rate becomes the
     * polling interval unless low battery holds it. Returns whether anything changed.
     */
    public boolean updateFromPilgrimConfig(Context context, PilgrimConfig config, boolean save) {
        // Snapshot of the serialized state before any change, compared with the state afterwards,
        // so a config that only repeats current values reports no change.
        String before = Fson.toJson(this);
        if (config.getNextPing() != null) {
            nextPing = config.getNextPing();
            // A NextPing without a region leaves the previous stopRegion in place rather than
            // clearing it.
            if (nextPing.getStopRegion() != null) stopRegion = nextPing.getStopRegion();
        }
        if (config.getStopDetect() != null) {
            stopDetect = config.getStopDetect();
            // With pollingIntervalWhy "normal" and a sample rate of 30, the interval becomes 30;
            // with "lowbattery" it keeps its value, though stopDetect is still replaced.
            // pollingIntervalWhy itself is not altered here.
            if (!"lowbattery".equals(pollingIntervalWhy)) pollingIntervalInSeconds = stopDetect.getSampleRateInSeconds();
        }
        if (config.getMallMode() != null) mallModeEnabled = config.getMallMode();
        if (config.getHistoryLogging() != null) historyLoggingEnabled = config.getHistoryLogging();
        if (config.getSignalHistoryLogging() != null) signalHistoryLoggingEnabled = config.getSignalHistoryLogging();
        if (config.getMotionHistoryLogging() != null) motionHistoryLoggingEnabled = config.getMotionHistoryLogging();
        if (config.getBatteryLogging() != null) batteryLoggingEnabled = config.getBatteryLogging();
        if (config.getTrailEndpoint() != null) trailEndpoint = config.getTrailEndpoint();
        if (config.getStateMachineStopDetection() != null) stateMachineStopDetection = config.getStateMachineStopDetection();
        if (config.getForegroundServiceWhileMoving() != null) foregroundServiceWhileMoving = config.getForegroundServiceWhileMoving();
        if (config.getMinBatteryLevel() != null) minBatteryLevel = config.getMinBatteryLevel();
        // Computed before the save, so the return value reflects field changes only, not whether a
        // write happened.
        boolean changed = !before.equals(Fson.toJson(this));
        // With save true the file is written even when nothing changed.
        if (save) save(context);
        return changed;
    }

    public boolean isMallModeEnabled() { return mallModeEnabled; }

    public void setMallModeEnabled(boolean mallModeEnabled) { this.mallModeEnabled = mallModeEnabled; }

    public boolean isHistoryLoggingEnabled() { return historyLoggingEnabled; }

    public boolean isSignalHistoryLoggingEnabled() { return signalHistoryLoggingEnabled; }

    public boolean isMotionHistoryLoggingEnabled() { return motionHistoryLoggingEnabled; }

    public boolean isBatteryLoggingEnabled() { return batteryLoggingEnabled; }

    public BeaconScan getBeaconScan() { return beaconScan; }

    public double getDefaultPlaceSize() { return defaultPlaceSize; }

    public int getMinBatteryLevel() { return minBatteryLevel; }

    public NextPing getNextPing() { return nextPing; }

    public void setNextPing(NextPing nextPing) { this.nextPing = nextPing; }

    public long getPollingIntervalInSeconds() { return pollingIntervalInSeconds; }

    /**
     * Sets the interval and its reason together; passing "lowbattery" makes later
     * updateFromPilgrimConfig calls leave this interval alone.
     */
    public void setPollingIntervalInSeconds(long pollingIntervalInSeconds, String why) {
        this.pollingIntervalInSeconds = pollingIntervalInSeconds;
        this.pollingIntervalWhy = why;
    }

    public String getPollingIntervalWhy() { return pollingIntervalWhy; }

    public boolean shouldCollectCarrierId() { return collectCarrierId; }

    public boolean shouldCollectMallModeTrails() { return collectMallModeTrails; }

    public boolean shouldEnableForegroundServiceWhileMoving() { return foregroundServiceWhileMoving; }

    public void setForegroundServiceWhileMoving(boolean foregroundServiceWhileMoving) { this.foregroundServiceWhileMoving = foregroundServiceWhileMoving; }

    public boolean shouldUseNewExitDetection() { return newExitDetection; }

    public boolean shouldUseStateMachineStopDetection() { return stateMachineStopDetection; }

    public void setStateMachineStopDetection(boolean stateMachineStopDetection) { this.stateMachineStopDetection = stateMachineStopDetection; }

    public boolean shouldUseTrailEndpoint() { return trailEndpoint; }

    public long getSleepUntil() { return sleepUntil; }

    public void setSleepUntil(long sleepUntil) { this.sleepUntil = sleepUntil; }

    public StopDetect getStopDetect() { return stopDetect; }

    public StopDetectionAlgorithm getStopDetectionAlgo() { return stopDetectionAlgo; }

    public void setStopDetectionAlgo(StopDetectionAlgorithm stopDetectionAlgo) { this.stopDetectionAlgo = stopDetectionAlgo; }

    public StopRegion getStopRegion() { return stopRegion; }

    public void setStopRegion(StopRegion stopRegion) { this.stopRegion = stopRegion; }
}
