/*
 * Keeps a single activity reading that PilgrimEngine.submitMotion overwrites.
 */
package com.ixtaren.internal.device;

import com.ixtaren.internal.api.types.GoogleMotionReading;

/** Holds the last activity-recognition reading. */
public class SignalCollector {
    /**
     * It is volatile so a reader on another thread sees the newest reading, and it stays
     * UNKNOWN_READING until the first reading arrives.
     */
    private volatile GoogleMotionReading motionReading = GoogleMotionReading.UNKNOWN_READING;

    public GoogleMotionReading getMotionReading() {
        return motionReading;
    }

    public void setMotionReading(GoogleMotionReading motionReading) {
        this.motionReading = motionReading;
    }
}
