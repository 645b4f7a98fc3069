package com.altatro.paycontrol.sdk.utils;

/**
 * Callback interface reporting plain success or an error.
 */
public interface PCSimpleCallback {

    /**
     * Carries no result; completion alone signals success.
     */
    void success();

    /**
     * Receives the failure; its type is one of the PCError constants.
     */
    void error(PCError error);
}
