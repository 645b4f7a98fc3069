package com.jaldaro.mirpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * Stand-in for the wallet app's enrollment screen, another app on the phone (not this project's
 * code). It "decrypts" the bank's card data (this stand-in takes it as Base64 of JSON {"pan": ...}),
 * and as the user's choice ({@link #answers}) says, adds the card to the wallet and answers its
 * reference id, answers that the card was declined, or is left with the back button.
 */
public class EnrollmentActivity extends Activity {
    public enum Answer { OK, DECLINED, BACK }

    static final String EXTRA_SESSION = "SESSION_ID";
    static final String EXTRA_DATA = "ENROLLMENT_DATA";

    /** What the user does on each coming enrollment, in order; OK once none is left. */
    public static final Deque<Answer> answers = new ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Answer answer = answers.isEmpty() ? Answer.OK : answers.poll();
        Intent result = new Intent();
        String pan = null;
        try {
            pan = new JSONObject(new String(Base64.decode(getIntent().getStringExtra(EXTRA_DATA), Base64.DEFAULT), "UTF-8"))
                    .getString("pan").replace(" ", "");
        } catch (JSONException | IllegalArgumentException | NullPointerException | java.io.UnsupportedEncodingException e) {
            // not card data this wallet can read
        }
        if (answer == Answer.BACK) {
            setResult(RESULT_CANCELED);
        } else if (!WalletService.sessions.containsKey(String.valueOf(getIntent().getStringExtra(EXTRA_SESSION)))) {
            setResult(RESULT_OK, result.putExtra("ERROR_TYPE", "INTERNAL_ERROR"));
        } else if (pan == null || pan.length() < 12 || !pan.startsWith("2")) {
            setResult(RESULT_OK, result.putExtra("ERROR_TYPE", "CARD_NOT_SUPPORTED"));
        } else if (answer == Answer.DECLINED) {
            setResult(RESULT_OK, result.putExtra("ERROR_TYPE", "CARD_DECLINED"));
        } else {
            synchronized (WalletService.cards) {
                WalletService.cards.put(WalletService.mask(pan), UUID.randomUUID().toString());
            }
            setResult(RESULT_OK, result.putExtra("REFERENCE_ID", UUID.randomUUID().toString()));
        }
        finish();
    }
}
