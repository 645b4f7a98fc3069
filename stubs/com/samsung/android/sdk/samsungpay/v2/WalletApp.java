package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): the state of the Samsung Pay app
 * on the phone, which the SDK talks to. The app is missing (status 0), needs an update (status 1,
 * errorReason -357), is not set up yet (status 1, errorReason -356) or is ready (status 2); it keeps
 * the cards added to it, each with its card info (last4Fpan), and the wallet user's, device's and
 * device management ids.
 */
public final class WalletApp {
    public static final int SPAY_NOT_SUPPORTED = 0;
    public static final int SPAY_NOT_READY = 1;
    public static final int SPAY_READY = 2;
    public static final int ERROR_SPAY_SETUP_NOT_COMPLETED = -356;
    public static final int ERROR_SPAY_APP_NEED_TO_UPDATE = -357;
    public static final int ERROR_SPAY_APP_NOT_FOUND = -1;

    public static boolean installed;
    public static boolean needsUpdate;
    public static boolean setUp;
    public static String walletUserId = UUID.randomUUID().toString();
    public static String deviceId = UUID.randomUUID().toString();
    public static String walletDMId = UUID.randomUUID().toString();
    /** The cards' info bundles (cardId, last4Fpan, cardBrand), in the order they were added. */
    public static final List<Bundle> cards = new ArrayList<>();

    private WalletApp() {
    }

    public static int status() {
        return !installed ? SPAY_NOT_SUPPORTED : needsUpdate || !setUp ? SPAY_NOT_READY : SPAY_READY;
    }

    /** The status's bundle: its errorReason, when it has one. */
    public static Bundle reason() {
        Bundle bundle = new Bundle();
        if (!installed) {
            bundle.putInt("errorReason", ERROR_SPAY_APP_NOT_FOUND);
        } else if (needsUpdate) {
            bundle.putInt("errorReason", ERROR_SPAY_APP_NEED_TO_UPDATE);
        } else if (!setUp) {
            bundle.putInt("errorReason", ERROR_SPAY_SETUP_NOT_COMPLETED);
        }
        return bundle;
    }

    /** Answers on the main thread, as the app's answers arrive. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
