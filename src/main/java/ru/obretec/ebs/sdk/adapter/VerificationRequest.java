package ru.obretec.ebs.sdk.adapter;

import app.verification.adapter.VerificationIntents;
import app.verification.adapter.internal.util.VerificationRequestBuilderContract;
import app.verification.adapter.internal.util.VerificationRequestContract;

/**
 * Request object to verify user by infoSystem<br>
 * This object contains required and optional params for user verification.<br>
 */
final public class VerificationRequest implements VerificationRequestContract {
    /**
     * Builder for {@link VerificationRequest}<br>
     */
    public static class Builder implements VerificationRequestBuilderContract {
        /**
         * Fields may be set directly instead of through the setters. build() still applies the
         * constructor's checks.
         */
        public String infoSystem = null;
        public String adapterUri = null;
        public String sid = null;
        public String dboKoUri = null;
        public String dboKoPublicUri = null;
        public String title = null;

        public Builder() {}

        /**
         * Set infoSystem. It must be provided.<br>
         * @param infoSystem infoSystem
         * @return current builder instance
         */
        public Builder infoSystem(String infoSystem) {
            this.infoSystem = infoSystem;
            return this;
        }

        /**
         * Set adapter uri. It must be provided.<br>
         * @param adapterUri adapter uri
         * @return current builder
         */
        public Builder adapterUri(String adapterUri) {
            this.adapterUri = adapterUri;
            return this;
        }

        /**
         * Set verification session id. It must be provided.<br>
         * @param sid verification session id
         * @return current builder
         */
        public Builder sid(String sid) {
            this.sid = sid;
            return this;
        }

        /**
         * Set dbo ko uri path string. It must be provided.
         * @param dboKoUri dbo ko uri
         * @return current builder
         */
        public Builder dboKoUri(String dboKoUri) {
            this.dboKoUri = dboKoUri;
            return this;
        }

        /**
         * Set dbo ko public uri string. It must be provided.
         * @param dboKoPublicUri dbo ko public uri
         * @return current builder
         */
        public Builder dboKoPublicUri(String dboKoPublicUri) {
            this.dboKoPublicUri = dboKoPublicUri;
            return this;
        }

        /**
         * Set optional title. It may be provided.<br>
         * @param title title
         * @return current builder
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Build immutable {@link VerificationRequest} with provided params.<br>
         * @return immutable {@link VerificationRequest}
         */
        public VerificationRequest build() {
            // All fields start as null, so this fails whenever a required one was never set.
            return new VerificationRequest(infoSystem, adapterUri, sid, dboKoUri, dboKoPublicUri, title);
        }
    }

    public VerificationRequest(String infoSystem, String adapterUri, String sid,
                               String dboKoUri, String dboKoPublicUri, String title) {

        // Every field except title is checked here. Title may stay null.
        VerificationIntents.requireNonNull("infoSystem", infoSystem);
        VerificationIntents.requireNonNull("adapterUri", adapterUri);
        VerificationIntents.requireNonNull("sid", sid);
        VerificationIntents.requireNonNull("dboKoUri", dboKoUri);
        VerificationIntents.requireNonNull("dboKoPublicUri", dboKoPublicUri);

        this.infoSystem = infoSystem;
        this.adapterUri = adapterUri;
        this.sid = sid;
        this.dboKoUri = dboKoUri;
        this.dboKoPublicUri = dboKoPublicUri;
        this.title = title;
    }

    /**
     * Final references, so a built request cannot be changed, since String values are immutable
     * too.
     */
    final public String infoSystem;
    final public String adapterUri;
    final public String sid;
    final public String dboKoUri;
    final public String dboKoPublicUri;
    final public String title;

    /**
     * Create new {@link Builder}.<br>
     * @return {@link Builder}
     */
    public static VerificationRequest.Builder builder() {
        return new VerificationRequest.Builder();
    }

    /**
     * This is required infoSystem string<br>
     * @return infoSystem
     */
    public String getInfoSystem() {
        return infoSystem;
    }

    /**
     * This is required adapter uri string.<br>
     * @return adapter uri
     */
    public String getAdapterUri() {
        return adapterUri;
    }

    /**
     * Never null, because the constructor checks it.
     */
    public String getDboKoUri() {
        return dboKoUri;
    }

    /**
     * Never null, because the constructor checks it.
     */
    public String getDboKoPublicUri() {
        return dboKoPublicUri;
    }

    /**
     * This is required verification session identification string<br>
     * @return session id
     */
    public String getSid() {
        return sid;
    }

    /**
     * This is optional title<br>
     * @return title or null
     */
    public String getTitle() {
        return title;
    }
}
