package com.samsung.android.sdk.samsungpay.v2;

import android.os.IInterface;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): hears a service stub, or why
 * there is none.
 */
public interface StubConnector {
    void onReceivedStub(IInterface stub);

    void onFailed(ServiceHelper.BindingResult failReason);
}
