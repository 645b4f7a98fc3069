package app.verification.adapter.internal.util;

import ru.obretec.ebs.sdk.adapter.VerificationState;

/**
 * The outcome of a verification, as parsed from the verifier's answer.
 */
public interface VerificationResultContract {
    VerificationState getState();

    String getSecret();

    String[] getErrors();

    /**
     * The builder has no setter for this, so it is derived from the fields above.
     */
    boolean isValid();
}
