package com.samsung.android.sdk.samsungpay.v2.card;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.WalletApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): the wallet's cards in
 * {@link WalletApp}. Adding needs a ready app; the stand-in reads the card's number from the
 * issuer's provisionPayload, which it takes as Base64 of JSON {"pan": ...}.
 */
public class CardManager extends SpaySdk {
    public static final int ERROR_INVALID_PARAMETER = -4;

    public CardManager(Context context, PartnerInfo partnerInfo) {
        super(context, partnerInfo);
    }

    /**
     * Unlike the real SDK, which hands the card to the Samsung Pay app to provision with the
     * issuer, this stub decides in the same call: it reads the payload itself, stores the card in
     * WalletApp.cards, and only posts the answer later.
     */
    public void addCard(final AddCardInfo info, final AddCardListener listener) {
        final int status = WalletApp.status();
        String pan = null;
        try {
            String payload = info.getCardDetail().getString("provisionPayload");
            pan = new JSONObject(new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8)).getString("pan");
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            // not a payload this wallet can read
        }
        final Card card;
        if (status == WalletApp.SPAY_READY && pan != null && pan.length() >= 4) {
            Bundle cardInfo = new Bundle();
            cardInfo.putString("cardId", UUID.randomUUID().toString());
            cardInfo.putString("last4Fpan", pan.substring(pan.length() - 4));
            cardInfo.putString("cardBrand", info.getCardType());
            WalletApp.cards.add(cardInfo);
            card = new Card(cardInfo);
        } else {
            card = null;
        }
        WalletApp.answer(new Runnable() {
            @Override
            public void run() {
                if (card != null) {
                    listener.onSuccess(0, card);
                } else {
                    listener.onFail(status == WalletApp.SPAY_READY ? ERROR_INVALID_PARAMETER : status, WalletApp.reason());
                }
            }
        });
    }

    public void getAllCards(Bundle filter, final GetCardListener listener) {
        final int status = WalletApp.status();
        final List<Card> cards = new ArrayList<>();
        for (Bundle cardInfo : WalletApp.cards) {
            cards.add(new Card(cardInfo));
        }
        WalletApp.answer(new Runnable() {
            @Override
            public void run() {
                if (status == WalletApp.SPAY_READY) {
                    listener.onSuccess(cards);
                } else {
                    listener.onFail(status, WalletApp.reason());
                }
            }
        });
    }
}
