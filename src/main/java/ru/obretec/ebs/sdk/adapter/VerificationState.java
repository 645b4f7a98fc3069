/*
 * Lists the possible verification outcomes, each paired with a fixed integer code from 0 to 3.
 */
package ru.obretec.ebs.sdk.adapter;

public enum VerificationState {
    SUCCESS(0), // 0
    FAILURE(1), // 1
    CANCEL(2),  // 2
    REPEAT(3);  // 3

    public int code;

    VerificationState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
