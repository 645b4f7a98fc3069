/*
 * Receives an array of KeyInfo entries on success, or a PCError.
 */
package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.KeyInfo;

public interface PCListKeysCallback {

    void success(KeyInfo[] keysList);

    void error(PCError error);
}
