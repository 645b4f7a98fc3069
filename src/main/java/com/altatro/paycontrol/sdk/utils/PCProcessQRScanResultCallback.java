package com.altatro.paycontrol.sdk.utils;

/**
 *         Callback interface for processing QR scan data result.
 */
public interface PCProcessQRScanResultCallback {

    /**
     * Receives the scanned text; multipleAuth flags whether the code covers several
     * authorizations.
     */
    void successCodeHasBeenScanned(String stringContent, boolean multipleAuth);

    /**
     * Has no error object; it only signals that the content was not accepted.
     */
    void wrongCodeHasBeenScanned();
}
