package com.altatro.paycontrol.sdk;

/**
 * How a time synchronisation ended.
 */
enum TimeSyncResult {
    ERROR_CONNECTIVITY_ISSUE,
    CANCELLED_BY_USER,
    /**
     * There are two success outcomes: the clock was already right, or it was corrected.
     */
    TIME_ALREADY_CORRECT,
    TIME_CORRECTED
}
