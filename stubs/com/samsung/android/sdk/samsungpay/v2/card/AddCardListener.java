package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): hears how adding a card went.
 */
public interface AddCardListener {
    void onSuccess(int status, Card card);

    void onFail(int errorCode, Bundle bundle);

    void onProgress(int progressStatus, int currentCount, Bundle bundle);
}
