package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' client (not this project's code): what a call answers.
 */
public interface Result {
    Status getStatus();
}
