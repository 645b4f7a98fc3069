package com.altatro.paycontrol.sdk.utils;

import com.altatro.paycontrol.sdk.Transaction;

/**
 *         Callback interface for processing transactions - extracting data about transactions.
 */
public interface PCTransactionInfoCallback {
    /**
     * @param transactionData transaction data object
     */
    void success(Transaction transactionData);

    /**
     * @param error
     *            Type of occurred error.
     */
    void error(PCError error);
}
