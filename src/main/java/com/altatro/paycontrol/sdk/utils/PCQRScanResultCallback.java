/*
 * Reports scanned QR content with a multipleAuth flag, or a PCError.
 */
package com.altatro.paycontrol.sdk.utils;

public interface PCQRScanResultCallback {

    void successFromQR(String content, boolean multipleAuth);

    void error(PCError error);
}
