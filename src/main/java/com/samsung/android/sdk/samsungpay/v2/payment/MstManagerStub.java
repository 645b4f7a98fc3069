/*
 * Hands callers an ISMstManager proxy through a StubConnector, choosing the cheapest route
 * available. connectStub first reuses the cached proxy, then wraps a binder the helper already
 * holds, and only otherwise binds to the MstService and answers later through serviceCallback. The
 * cached proxy in mstManagerStub is shared by all three routes, and disConnectStub clears it
 * before unbinding, so the next connectStub must bind again.
 */
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.samsungpay.v2.ServiceHelper;
import com.samsung.android.sdk.samsungpay.v2.ServiceStub;
import com.samsung.android.sdk.samsungpay.v2.StubConnector;

public class MstManagerStub extends ServiceHelper implements ServiceStub {
    private static final String TAG = "SPAYSDK:MstManagerStub";
    private ISMstManager mstManagerStub = null;
    StubConnector callerStubConnector;

    /**
     * Used only on the binding path; onReceived relies on createStub writing the field before the
     * connector is handed the proxy.
     */
    ServiceCallback serviceCallback = new ServiceCallback() {
        @Override
        public void onReceived(IBinder service) {
            createStub(service);
            callerStubConnector.onReceivedStub(mstManagerStub);
        }

        @Override
        public void onFailed(BindingResult failReason) {
            callerStubConnector.onFailed(failReason);
        }
    };

    MstManagerStub(Context ctx) {
        super(ctx);
    }

    @Override
    public void connectStub(StubConnector callback) {

        if (isValidStub()) {
            callback.onReceivedStub(mstManagerStub);
            return;
        }

        if (isValidServiceBinder()) {
            mstManagerStub = createStub(getServiceBinder());
            callback.onReceivedStub(mstManagerStub);
            return;
        }

        // Only one pending connector is held, so a second call made before binding completes
        // replaces the first one.
        this.callerStubConnector = callback;
        createService(serviceCallback, "com.samsung.android.spay.sdk.v2.service.MstService");
    }

    @Override
    public void disConnectStub() {
        releaseStub();
        unbindService();
    }

    protected boolean isValidStub() {
        return mstManagerStub != null;
    }

    private void releaseStub() {
        mstManagerStub = null;
    }

    private ISMstManager createStub(IBinder service) {

        // This checks the helper's own binder, not the argument, and only logs; the proxy is still
        // built from the argument.
        if (!isValidServiceBinder()) {
            Log.w(TAG, "service binder is null.");
        }

        mstManagerStub = ISMstManager.Stub.asInterface(service);

        return mstManagerStub;
    }

    /**
     * May return null when no connection has succeeded or after disConnectStub.
     */
    protected ISMstManager getStub() {
        if (!isValidStub()) {
            Log.w(TAG, "ISMstManager is null.");
        }

        return mstManagerStub;
    }

    @Override
    protected void setServicePackage(String serviceName) {
        super.setServicePackage(serviceName);
    }
}
