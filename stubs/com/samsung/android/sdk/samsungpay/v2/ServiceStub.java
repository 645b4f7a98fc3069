package com.samsung.android.sdk.samsungpay.v2;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): a stub of one of the app's
 * services, connected on demand.
 */
public interface ServiceStub {
    void connectStub(StubConnector callback);

    void disConnectStub();
}
