package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' client (not this project's code): hears a call's result.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
