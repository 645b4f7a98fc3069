package com.altatro.paycontrol.sdk;

/**
 * Keeps the time correction of the codes' timestamps in step with the device's clock, and tells
 * its listener how a synchronisation goes.
 */
class TimeSynchronizer {
    private final TimeCorrection timeCorrection;
    private final SystemClock clock;
    private TimeSyncListener listener;

    TimeSynchronizer(TimeCorrection timeCorrection, SystemClock clock) {
        this.timeCorrection = timeCorrection;
        this.clock = clock;
    }

    void setTimeSyncListener(TimeSyncListener listener) {
        this.listener = listener;
    }
}
