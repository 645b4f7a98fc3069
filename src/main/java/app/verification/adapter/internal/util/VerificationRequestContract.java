package app.verification.adapter.internal.util;

/**
 * The parameters of a verification request, as the request intent carries them.
 */
public interface VerificationRequestContract {
    /**
     * The getters mirror the builder's setters, one value for each parameter.
     */
    String getInfoSystem();

    String getAdapterUri();

    String getDboKoUri();

    String getDboKoPublicUri();

    String getSid();

    String getTitle();
}
