package com.altatro.paycontrol.sdk.utils;

/**
 *         Callback interface for calculate signature API method.
 */
public interface PCCalculateSignatureCallback {

    /**
     * Receives the calculated signature as a string.
     */
    void success(String signature);

    /**
     * Receives the failure when no signature could be calculated.
     */
    void error(PCError error);
}
