package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the Google Pay wallet's screen that adds an issuer's card (not this project's code):
 * as the user's choice ({@link #answers}) says, it adds the card's token to the wallet (making the
 * wallet first when there is none) and answers RESULT_OK, or is cancelled.
 */
public class TokenizeActivity extends Activity {
    public enum Answer { ADD, CANCEL }

    static final String EXTRA_NETWORK = "network";
    static final String EXTRA_OPC = "opc";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_LAST_DIGITS = "lastDigits";

    /** What the user does on each coming screen, in order; ADD once none is left. */
    public static final Deque<Answer> answers = new ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((answers.isEmpty() ? Answer.ADD : answers.poll()) == Answer.ADD) {
            if (TapAndPay.activeWalletId == null) {
                TapAndPay.activeWalletId = TapAndPay.newId();
            }
            // This stub accepts every card; the Google Pay wallet can refuse one.
            TapAndPay.tokens.put(getIntent().getIntExtra(EXTRA_NETWORK, 0) + ":" + getIntent().getStringExtra(EXTRA_OPC),
                    TapAndPay.TOKEN_STATE_ACTIVE);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
