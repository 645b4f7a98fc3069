/*
 * Holds the outcome of a verification as a state, a secret string and an error array, created
 * directly or through Builder. isValid turns these fields into a single accept test, and toString
 * renders them as a JSON-style string. Fields are public and final, but the error array is stored
 * as given, so its elements can still change.
 */
package ru.obretec.ebs.sdk.adapter;

import app.verification.adapter.internal.util.VerificationResultBuilderContract;
import app.verification.adapter.internal.util.VerificationResultContract;

import java.util.Arrays;

import org.json.JSONObject;

final public class VerificationResult implements VerificationResultContract {
    public static class Builder implements VerificationResultBuilderContract {
        public Builder() {}

        /**
         * Defaults to FAILURE, so a builder built without calling state yields a result for which
         * isValid is false.
         */
        public VerificationState state = VerificationState.FAILURE;
        public String secret = null;
        public String[] errors = null;

        public Builder state(VerificationState value) {
            this.state = value;
            return this;
        }

        public Builder secret(String value) {
            this.secret = value;
            return this;
        }

        public Builder errors(String[] value) {
            this.errors = value;
            return this;
        }

        public VerificationResult build() {
            return new VerificationResult(state, secret, errors);
        }
    }

    public VerificationResult(VerificationState state,
                              String secret,
                              String[] errors) {
        this.state = state;
        this.secret = secret;
        // No null check is made here; any of the three values may be null.
        this.errors = errors;
    }

    final public VerificationState state;
    final public String secret;
    final public String[] errors;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Contains verification state.
     */
    public VerificationState getState() {
        return state;
    }

    /**
     * Secret string of the verification.
     */
    public String getSecret() {
        return secret;
    }

    /**
     * Array of errors.
     */
    public String[] getErrors() {
        return errors;
    }

    /**
     * Data are valid if state is SUCCESS and secret is not null or empty.
     * @return boolean.
     */
    public boolean isValid() {
        // A SUCCESS result with secret "" is not valid, and neither is any non-SUCCESS result,
        // even one with a secret.
        return state == VerificationState.SUCCESS && secret != null && !secret.isEmpty();
    }

    /**
     * This is json representation of verification result data.
     */
    @Override
    public String toString() {
        // The errors become one quoted string, not a JSON array. For example, SUCCESS, a null
        // secret and {"a","b"} give {"state": "SUCCESS","secret": "","errors": "[a, b]"}. A null
        // secret and an empty secret print the same way.
        return "{\"state\": \"" + state + "\"," +
                "\"secret\": " + JSONObject.quote((secret == null) ? "" : secret) + "," +
                "\"errors\": " + JSONObject.quote((errors == null || errors.length <= 0) ? "" : Arrays.toString(errors)) + "}";
    }
}
