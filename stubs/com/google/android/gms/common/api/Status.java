package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' client (not this project's code): the status of a call, 0 for
 * success.
 */
public final class Status {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        // Only 0 counts as success here; Play services' Status also counts negative codes as
        // success.
        return statusCode == SUCCESS;
    }
}
