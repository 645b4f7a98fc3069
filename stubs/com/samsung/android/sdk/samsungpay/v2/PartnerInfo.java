package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): the partner's service id and its
 * data (service type, issuer names).
 */
public class PartnerInfo {
    private final String serviceId;
    private final Bundle data;

    public PartnerInfo(String serviceId, Bundle data) {
        this.serviceId = serviceId;
        this.data = data;
    }

    public String getServiceId() {
        return serviceId;
    }

    public Bundle getData() {
        return data;
    }
}
