/*
 * Reports a key export, passing a result string on success or a PCError.
 */
package com.altatro.paycontrol.sdk.utils;

public interface PCExportKeyCallback {

    void success(String androidURL);

    void error(PCError error);
}
