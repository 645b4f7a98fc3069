package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * Part of the Samsung Pay SDK stand-in (not this project's code): the app's status, its update and
 * activation screens, and the wallet's info, from {@link WalletApp}. The update and activation
 * screens end as the user completes them.
 */
public class SamsungPay extends SpaySdk {

    public SamsungPay(Context context, PartnerInfo partnerInfo) {
        super(context, partnerInfo);
    }

    public void getSamsungPayStatus(final StatusListener listener) {
        final int status = WalletApp.status();
        final Bundle reason = WalletApp.reason();
        WalletApp.answer(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(status, reason);
            }
        });
    }

    /** The app's update page: the user updates it. */
    public void goToUpdatePage() {
        // This stub updates at once and opens no page; the Samsung Pay SDK opens the app's update
        // page.
        if (WalletApp.installed) {
            WalletApp.needsUpdate = false;
        }
    }

    /** The app's activation screen: the user sets it up (it must be up to date first). */
    public void activateSamsungPay() {
        // This stub activates at once and shows no screen; the SDK opens Samsung Pay's activation
        // screen.
        if (WalletApp.installed && !WalletApp.needsUpdate) {
            WalletApp.setUp = true;
        }
    }

    public void getWalletInfo(List<String> keys, final StatusListener listener) {
        final int status = WalletApp.status();
        final Bundle info = new Bundle();
        for (String key : keys) {
            if ("walletUserId".equals(key)) {
                info.putString(key, WalletApp.walletUserId);
            } else if ("deviceId".equals(key)) {
                info.putString(key, WalletApp.deviceId);
            } else if ("walletDMId".equals(key)) {
                info.putString(key, WalletApp.walletDMId);
            }
        }
        WalletApp.answer(new Runnable() {
            @Override
            public void run() {
                if (status == WalletApp.SPAY_READY) {
                    listener.onSuccess(status, info);
                } else {
                    listener.onFail(status, WalletApp.reason());
                }
            }
        });
    }
}
