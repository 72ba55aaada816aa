/*
 * A read-only view of the server configuration, filled by deserialization since it has no
 * constructor arguments or setters. The boxed Boolean and Integer fields let an omitted key stay
 * null, apart from an explicit false or zero. nextPing and stopDetect group their own settings.
 */
package com.ixtaren.internal.api.types;

/** Server-sent configuration; a null field means "leave unchanged". */
public class PilgrimConfig {
    /**
     * Null when the server sends no nextPing block.
     */
    private NextPing nextPing;
    private StopDetect stopDetect;
    private Boolean mallMode;
    private Boolean historyLogging;
    private Boolean signalHistoryLogging;
    private Boolean motionHistoryLogging;
    private Boolean batteryLogging;
    private Boolean trailEndpoint;
    private Boolean stateMachineStopDetection;
    private Boolean foregroundServiceWhileMoving;
    /**
     * A boxed Integer; unboxing a null into an int throws NullPointerException, so callers must
     * check it first.
     */
    private Integer minBatteryLevel;

    public NextPing getNextPing() {
        return nextPing;
    }

    public StopDetect getStopDetect() {
        return stopDetect;
    }

    public Boolean getMallMode() {
        return mallMode;
    }

    public Boolean getHistoryLogging() {
        return historyLogging;
    }

    public Boolean getSignalHistoryLogging() {
        return signalHistoryLogging;
    }

    public Boolean getMotionHistoryLogging() {
        return motionHistoryLogging;
    }

    public Boolean getBatteryLogging() {
        return batteryLogging;
    }

    public Boolean getTrailEndpoint() {
        return trailEndpoint;
    }

    public Boolean getStateMachineStopDetection() {
        return stateMachineStopDetection;
    }

    public Boolean getForegroundServiceWhileMoving() {
        return foregroundServiceWhileMoving;
    }

    public Integer getMinBatteryLevel() {
        return minBatteryLevel;
    }
}
