/*
 * Declares a chained builder: each setter takes one string parameter of a verification request and
 * returns the builder so calls chain, and build() yields the VerificationRequestContract.
 */
package app.verification.adapter.internal.util;

/**
 * Builds a {@link VerificationRequestContract} one parameter at a time.
 */
public interface VerificationRequestBuilderContract {
    VerificationRequestBuilderContract infoSystem(String infoSystem);

    VerificationRequestBuilderContract adapterUri(String adapterUri);

    VerificationRequestBuilderContract sid(String sid);

    VerificationRequestBuilderContract dboKoUri(String dboKoUri);

    VerificationRequestBuilderContract dboKoPublicUri(String dboKoPublicUri);

    VerificationRequestBuilderContract title(String title);

    VerificationRequestContract build();
}
