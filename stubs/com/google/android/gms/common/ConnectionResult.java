package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' client (not this project's code): why a connection failed.
 */
public class ConnectionResult {
    /** Google Play services is not on the phone. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
