package com.altatro.paycontrol.sdk.utils;

/**
 *         Callback interface for generating confirmation code API method.
 */
public interface PCCalculateConfirmationCodeCallback {

    /**
     * @param confirmation_code
     *            The confirmation code.
     * @param confirmation_cryptogram
     *            The confirmation cryptogram.
     */
    void success(String confirmation_code, String confirmation_cryptogram);

    /**
     * Receives the failure; its type is one of the PCError constants and its text comes from
     * getMessage().
     */
    void error(PCError error);
}
