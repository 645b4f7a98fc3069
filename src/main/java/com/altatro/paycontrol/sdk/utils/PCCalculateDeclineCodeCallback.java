package com.altatro.paycontrol.sdk.utils;

/**
 *         Callback interface for decline code API method.
 */
public interface PCCalculateDeclineCodeCallback {

    /**
     * @param declineCode
     *            The decline code.
     * @param declineAuthCode
     *            The decline cryptogram.
     */
    void success(String declineCode, String declineAuthCode);

    /**
     * Receives the failure instead of success; the error type identifies which PCError constant
     * applies.
     */
    void error(PCError error);
}
