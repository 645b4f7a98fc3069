package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): what its managers share.
 */
public abstract class SpaySdk {
    protected final Context context;
    protected final PartnerInfo partnerInfo;

    protected SpaySdk(Context context, PartnerInfo partnerInfo) {
        this.context = context;
        this.partnerInfo = partnerInfo;
    }

    public enum ServiceType {
        INAPP_PAYMENT,
        APP2APP,
        WEB_PAYMENT
    }
}
