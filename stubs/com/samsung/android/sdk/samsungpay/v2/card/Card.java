package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): a card in the wallet and its info
 * (cardId, last4Fpan, cardBrand).
 */
public class Card {
    private final Bundle cardInfo;

    Card(Bundle cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getCardId() {
        return cardInfo.getString("cardId");
    }

    public Bundle getCardInfo() {
        return new Bundle(cardInfo);
    }
}
