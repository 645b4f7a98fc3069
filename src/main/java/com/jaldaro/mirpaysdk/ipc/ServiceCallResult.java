package com.jaldaro.mirpaysdk.ipc;

import android.content.Intent;

/**
 * Immutable answer received over IPC: its type, and a string payload or an Intent depending on it.
 */
public class ServiceCallResult {

    private final ResultType mResultType;
    private final String mPayload;
    private final Intent mIntent;

    /**
     * Which of payload and intent matters depends on resultType: data with SUCCESS_WITH_DATA, an
     * Intent with SUCCESS_WITH_INTENT. Nothing here checks that the matching one is set.
     */
    public ServiceCallResult(ResultType resultType, String payload, Intent intent) {
        mResultType = resultType;
        mPayload = payload;
        mIntent = intent;
    }

    public ResultType getResultType() {
        return mResultType;
    }

    public String getPayload() {
        return mPayload;
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * Wire codes are fixed in ResultMessageHelper (0 to 9 in this order); add at the end only.
     */
    public enum ResultType {
        /**
         * The position is the wire code: this one is 0, and ERROR_MIRPAY_SETUP_NOT_COMPLETE is 2.
         */
        SUCCESS_WITH_DATA,
        SUCCESS_WITH_INTENT,
        ERROR_MIRPAY_SETUP_NOT_COMPLETE,
        ERROR_MIRPAY_APP_NEED_TO_UPDATE,
        ERROR_MIRPAY_SECURITY_ISSUE,
        ERROR_MIRPAY_SDK_NEED_TO_UPDATE,
        ERROR_MIRPAY_SDK_WRONG_VERSION,
        ERROR_MIRPAY_ACCESS_DENIED,
        ERROR_MIRPAY_INTERNAL_ERROR,
        ERROR_MIRPAY_DISCONNECTED
    }
}
