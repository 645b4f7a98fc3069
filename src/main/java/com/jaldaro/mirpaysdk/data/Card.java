package com.jaldaro.mirpaysdk.data;

/**
 * A card in the wallet, as the wallet's card list describes it.
 */
public class Card {

    private final String mMaskedPan;

    /**
     * Holds the PAN only in the wallet's masked form; nothing here unmasks it.
     */
    public Card(String maskedPan) {
        mMaskedPan = maskedPan;
    }

    /**
     * The PAN as the wallet masks it, e.g. "2200 **** **** 1234".
     */
    public String getMaskedPan() {
        return mMaskedPan;
    }
}
