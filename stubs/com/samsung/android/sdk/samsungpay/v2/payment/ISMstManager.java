package com.samsung.android.sdk.samsungpay.v2.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): the interface of the app's MST
 * service, of which the project calls nothing but the binder conversion.
 */
public interface ISMstManager extends IInterface {

    abstract class Stub extends Binder implements ISMstManager {
        private static final String DESCRIPTOR = "com.samsung.android.sdk.samsungpay.v2.payment.ISMstManager";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMstManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISMstManager) {
                return (ISMstManager) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Proxy implements ISMstManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
