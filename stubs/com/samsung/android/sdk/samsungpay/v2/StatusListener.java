package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): hears a status or its failure.
 */
public interface StatusListener {
    void onSuccess(int status, Bundle bundle);

    void onFail(int errorCode, Bundle bundle);
}
