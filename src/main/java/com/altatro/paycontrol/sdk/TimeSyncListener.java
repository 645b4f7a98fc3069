package com.altatro.paycontrol.sdk;

/**
 * Hears a time synchronisation start and end.
 */
interface TimeSyncListener {
    void onStarted();

    /**
     * Receives one of the TimeSyncResult endings, including cancellation and connectivity errors.
     */
    void onDone(TimeSyncResult timeSyncResult);
}
