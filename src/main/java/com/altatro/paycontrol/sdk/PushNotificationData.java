package com.altatro.paycontrol.sdk;

/**
 * A device's push token and the push service that issued it.
 */
public class PushNotificationData {
    public enum ServiceType {
        Firebase,
        HMS
    }

    private final ServiceType serviceType;
    private final String token;

    /**
     * Neither value is checked, so either may be null; both are fixed once constructed.
     */
    public PushNotificationData(ServiceType serviceType, String token) {
        this.serviceType = serviceType;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }
}
