package app.verification.adapter.internal.util;

import ru.obretec.ebs.sdk.adapter.VerificationState;

/**
 * Builds a {@link VerificationResultContract} one field at a time.
 */
public interface VerificationResultBuilderContract {
    VerificationResultBuilderContract state(VerificationState value);

    VerificationResultBuilderContract secret(String value);

    VerificationResultBuilderContract errors(String[] value);

    /**
     * Ends the chain of setters above, each of which returns this builder.
     */
    VerificationResultContract build();
}
