package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Google Pay wallet API (not this project's code), which no registry serves. It
 * keeps the wallet in memory: its id (none until a card is added, or set), the device's stable
 * hardware id, and the tokens with their states, by network and the issuer's token id (this
 * stand-in takes the card's opaque payment card, as text, for that id). Calls need a connected
 * client, as the real API does.
 */
public class TapAndPay {
    public static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 15002;
    public static final int TAP_AND_PAY_TOKEN_NOT_FOUND = 15003;
    public static final int TOKEN_STATE_ACTIVE = 5;

    public static final Api TAP_AND_PAY_API = new Api("TapAndPay.API");
    public static final TapAndPay TapAndPay = new TapAndPay();

    /** The active wallet's id, null while there is none. */
    public static String activeWalletId;
    /**
     * This stub makes a new random id each time the process starts, while Google Pay's stable
     * hardware id stays the same for the device.
     */
    public static String stableHardwareId = newId();
    /** The tokens' states, by "network:issuerTokenId". */
    public static final Map<String, Integer> tokens = new ConcurrentHashMap<>();

    static String newId() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    private static void requireConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, int network, String issuerTokenId) {
        requireConnected(client);
        Integer state = tokens.get(network + ":" + issuerTokenId);
        int code = activeWalletId == null ? TAP_AND_PAY_NO_ACTIVE_WALLET
                : state == null ? TAP_AND_PAY_TOKEN_NOT_FOUND : Status.SUCCESS;
        return new PendingResult<>(new GetTokenStatusResult(new Status(code), state == null ? 0 : state));
    }

    public PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client) {
        requireConnected(client);
        return new PendingResult<>(new GetActiveWalletIdResult(
                new Status(activeWalletId == null ? TAP_AND_PAY_NO_ACTIVE_WALLET : Status.SUCCESS), activeWalletId));
    }

    public PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client) {
        requireConnected(client);
        return new PendingResult<>(new GetStableHardwareIdResult(new Status(Status.SUCCESS), stableHardwareId));
    }

    /**
     * Opens the wallet's screen that adds the card; its result reaches the activity with the
     * request code.
     */
    public void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode) {
        requireConnected(client);
        Intent intent = new Intent()
                .setClassName("com.google.android.gms", TokenizeActivity.class.getName())
                .putExtra(TokenizeActivity.EXTRA_NETWORK, request.getNetwork())
                .putExtra(TokenizeActivity.EXTRA_OPC, new String(request.getOpaquePaymentCard()))
                .putExtra(TokenizeActivity.EXTRA_DISPLAY_NAME, request.getDisplayName())
                .putExtra(TokenizeActivity.EXTRA_LAST_DIGITS, request.getLastDigits());
        activity.startActivityForResult(intent, requestCode);
    }

    public static final class GetTokenStatusResult implements Result {
        private final Status status;
        private final int tokenState;

        GetTokenStatusResult(Status status, int tokenState) {
            this.status = status;
            this.tokenState = tokenState;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public int getTokenState() {
            return tokenState;
        }
    }

    public static final class GetActiveWalletIdResult implements Result {
        private final Status status;
        private final String activeWalletId;

        GetActiveWalletIdResult(Status status, String activeWalletId) {
            this.status = status;
            this.activeWalletId = activeWalletId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public String getActiveWalletId() {
            return activeWalletId;
        }
    }

    public static final class GetStableHardwareIdResult implements Result {
        private final Status status;
        private final String stableHardwareId;

        GetStableHardwareIdResult(Status status, String stableHardwareId) {
            this.status = status;
            this.stableHardwareId = stableHardwareId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public String getStableHardwareId() {
            return stableHardwareId;
        }
    }
}
