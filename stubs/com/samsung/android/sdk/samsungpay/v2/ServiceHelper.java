package com.samsung.android.sdk.samsungpay.v2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): binds a service of the Samsung
 * Pay app and keeps its binder.
 */
public abstract class ServiceHelper {
    private final Context context;
    private String servicePackage = "com.samsung.android.spay";
    private IBinder serviceBinder;
    private ServiceConnection connection;

    protected ServiceHelper(Context context) {
        this.context = context;
    }

    protected boolean isValidServiceBinder() {
        return serviceBinder != null && serviceBinder.isBinderAlive();
    }

    protected IBinder getServiceBinder() {
        return serviceBinder;
    }

    protected void setServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    protected void createService(final ServiceCallback callback, String serviceName) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                serviceBinder = service;
                callback.onReceived(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBinder = null;
                callback.onFailed(BindingResult.DISCONNECTED);
            }
        };
        Intent intent = new Intent().setClassName(servicePackage, serviceName);
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            connection = null;
            callback.onFailed(BindingResult.SERVICE_NOT_FOUND);
        }
    }

    protected void unbindService() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        serviceBinder = null;
    }

    public interface ServiceCallback {
        void onReceived(IBinder service);

        void onFailed(BindingResult failReason);
    }

    public enum BindingResult {
        SERVICE_NOT_FOUND,
        DISCONNECTED
    }
}
