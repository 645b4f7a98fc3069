/*
 * Receives an array of transaction strings on success, otherwise a PCISError.
 */
package com.altatro.paycontrol.sdk.utils;

public interface PCISListTransactionsCallback {
    public void success(String[] transactions);

    public void error(PCISError error);
}
