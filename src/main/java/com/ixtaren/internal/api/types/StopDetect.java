/*
 * Stop-detection parameters with defaults for anything the server omits: a 60 s sample rate and
 * fastest interval, thresholds of 1.0 and 2.5, and BALANCED priority. Each value has a getter and
 * setter, with no range or ordering checks.
 */
package com.ixtaren.internal.api.types;

import com.ixtaren.api.types.LocationPriority;

/** Stop detection parameters from the server; speeds in m/s. */
public class StopDetect {
    /**
     * Gson uses the implicit no-argument constructor here, so these initial values survive for
     * keys absent from the JSON.
     */
    private long sampleRateInSeconds = 60;
    private long fastestIntervalInSeconds = 60;
    private double lowThres = 1.0;
    private double highThres = 2.5;
    private LocationPriority locationPriority = LocationPriority.BALANCED;

    public long getSampleRateInSeconds() {
        return sampleRateInSeconds;
    }

    public void setSampleRateInSeconds(long sampleRateInSeconds) {
        this.sampleRateInSeconds = sampleRateInSeconds;
    }

    public long getFastestIntervalInSeconds() {
        return fastestIntervalInSeconds;
    }

    public void setFastestIntervalInSeconds(long fastestIntervalInSeconds) {
        this.fastestIntervalInSeconds = fastestIntervalInSeconds;
    }

    public double getLowThres() {
        return lowThres;
    }

    public void setLowThres(double lowThres) {
        this.lowThres = lowThres;
    }

    public double getHighThres() {
        return highThres;
    }

    public void setHighThres(double highThres) {
        this.highThres = highThres;
    }

    public LocationPriority getLocationPriority() {
        return locationPriority;
    }

    /**
     * Null is accepted and replaces the BALANCED default.
     */
    public void setLocationPriority(LocationPriority locationPriority) {
        this.locationPriority = locationPriority;
    }
}
