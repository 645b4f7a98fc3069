/*
 * Signals completion with no data, or a failure through a PCISError.
 */
package com.altatro.paycontrol.sdk.utils;

public interface PCISSimpleCallback {
    public void success();

    public void error(PCISError error);
}
