package com.altatro.paycontrol.sdk;

/**
 * Hears the outcome of a request to the server, on the main thread.
 */
interface ResponseCallback {
    /**
     * Failures arrive here too, as a ResponseItem rather than as an exception.
     */
    void onResponse(ResponseItem response);
}
