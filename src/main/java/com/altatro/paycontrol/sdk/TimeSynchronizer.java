package com.altatro.paycontrol.sdk;

/**
 * Holds what PayControl hands it for synchronising time: the time correction of the codes'
 * timestamps, the device's clock and the listener set for synchronisations.
 */
class TimeSynchronizer {
    private final TimeCorrection timeCorrection;
    private final SystemClock clock;
    /**
     * Not final: setTimeSyncListener may replace it at any time, and it may stay null.
     */
    private TimeSyncListener listener;

    TimeSynchronizer(TimeCorrection timeCorrection, SystemClock clock) {
        this.timeCorrection = timeCorrection;
        this.clock = clock;
    }

    void setTimeSyncListener(TimeSyncListener listener) {
        this.listener = listener;
    }
}
