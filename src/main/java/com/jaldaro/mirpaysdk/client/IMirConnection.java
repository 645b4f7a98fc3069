package com.jaldaro.mirpaysdk.client;

import android.content.Intent;

import com.jaldaro.mirpaysdk.data.Card;

import java.util.List;

/**
 * An open connection to the wallet app, made by {@link MirApp#openConnection}.
 */
public interface IMirConnection {

    /**
     * The cards in the wallet.
     */
    List<Card> getAllCards() throws MirConnectionException;

    /**
     * The wallet's screen that adds the card the bank's encrypted data describes; start it for a
     * result and read that with {@link MirApp#unpackEnrollmentResult}.
     */
    Intent getEnrollmentIntent(String encryptedData) throws MirConnectionException;

    /**
     * The wallet and device the connection was opened with; asks the wallet nothing.
     */
    HostInfo getHostInfo();

    /**
     * A plain holder of two ids fixed at construction. Either may be null, since MirConnection
     * fills them with optString defaulting to null.
     */
    final class HostInfo {
        private final String mWalletId;
        private final String mDeviceId;

        public HostInfo(String walletId, String deviceId) {
            mWalletId = walletId;
            mDeviceId = deviceId;
        }

        public String getWalletId() {
            return mWalletId;
        }

        public String getDeviceId() {
            return mDeviceId;
        }
    }
}
