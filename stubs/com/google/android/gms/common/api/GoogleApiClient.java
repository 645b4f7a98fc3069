package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' client (not this project's code). The real one connects to
 * the Google Play services app; this one connects at once when that app is on the phone, and else
 * reports SERVICE_MISSING to the failed-connection listeners, answering on the main thread.
 */
public class GoogleApiClient {
    private static final String SERVICES_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here the client only checks that the app is installed. The real client also
                    // fails with other results, such as when Google Play services is outdated or
                    // disabled.
                    context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING,
                            "Google Play services is missing on this device");
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * In this stub the API is ignored and nothing is recorded. In Google Play services the
         * Builder keeps each API, and build() refuses a client when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
