package ru.obretec.mobile.ebs.gosuslugi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the verification app, another app on the phone (not this project's code): its
 * screen answers the action ru.obretec.mobile.ebs.gosuslugi.action.VERIFICATION. It reads the
 * request extras the adapter writes and answers with the result extras the adapter parses: state
 * SUCCESS with a secret it issues for that request, FAILURE with error codes, CANCEL or REPEAT, as
 * the user's choice ({@link #answers}) says.
 */
public class VerificationActivity extends Activity {
    public enum Answer { SUCCESS, FAILURE, CANCEL, REPEAT }

    private static final String REQUEST = "ebs.sdk.request.";
    private static final String RESPONSE = "ebs.sdk.response.";
    private static final String[] REQUIRED = {"id", "info_system", "adapter_uri", "sid", "dbo_ko_uri", "dbo_ko_public_uri"};

    /** What the user does on each coming run, in order; SUCCESS once none is left. */
    public static final Deque<Answer> answers = new ArrayDeque<>();
    /** The secrets issued, by request id. */
    public static final Map<String, String> issued = new LinkedHashMap<>();

    private static final SecureRandom random = new SecureRandom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent response = new Intent();
        List<String> missing = new ArrayList<>();
        for (String name : REQUIRED) {
            String value = request.getStringExtra(REQUEST + name);
            if (value == null || value.isEmpty()) {
                missing.add("BAD_REQUEST_" + name.toUpperCase());
            }
        }
        Answer answer = answers.isEmpty() ? Answer.SUCCESS : answers.poll();
        if (!missing.isEmpty()) {
            answer = Answer.FAILURE;
            response.putExtra(RESPONSE + "errors", String.join(";", missing));
        } else if (answer == Answer.FAILURE) {
            response.putExtra(RESPONSE + "errors", "USER_NOT_VERIFIED;BIOMETRY_MISMATCH");
        } else if (answer == Answer.SUCCESS) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder secret = new StringBuilder();
            for (byte b : bytes) {
                secret.append(String.format("%02x", b));
            }
            issued.put(request.getStringExtra(REQUEST + "id"), secret.toString());
            response.putExtra(RESPONSE + "secret", secret.toString());
        }
        response.putExtra(RESPONSE + "state", answer.ordinal());
        setResult(RESULT_OK, response);
        finish();
    }
}
