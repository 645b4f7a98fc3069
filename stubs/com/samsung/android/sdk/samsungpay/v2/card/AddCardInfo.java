package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): a card to add, its brand, its
 * tokenization provider and its details (the issuer's provisionPayload).
 */
public class AddCardInfo {
    private final String cardType;
    private final String tokenizationProvider;
    private final Bundle cardDetail;

    public AddCardInfo(String cardType, String tokenizationProvider, Bundle cardDetail) {
        this.cardType = cardType;
        this.tokenizationProvider = tokenizationProvider;
        this.cardDetail = cardDetail;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTokenizationProvider() {
        return tokenizationProvider;
    }

    public Bundle getCardDetail() {
        return cardDetail;
    }
}
