/*
 * Receives one Transaction object on success, or a PCISError on failure.
 */
package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.Transaction;

public interface PCISTransactionDataCallback {
    public void success(Transaction transactionData);

    public void error(PCISError error);
}
