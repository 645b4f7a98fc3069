package com.jaldaro.mirpaysdk.client;

import com.jaldaro.mirpaysdk.ipc.ServiceCallResult;

/**
 * A failed call to the wallet app: the error it answered with, or DISCONNECTED when it could not be
 * reached or did not answer in time. The message is the type's name.
 */
public class MirConnectionException extends Exception {

    private final Type mType;

    /**
     * The message is the type's name, so a logged exception still shows which error it was without
     * calling getType.
     */
    public MirConnectionException(Type type) {
        super(type.name());
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    /**
     * The error a wallet answer carries, or null when it is a success.
     */
    static Type fromResult(ServiceCallResult.ResultType resultType) {
        // Both success types, and any type added to ResultType later, fall to default and give
        // null, so callers must check for null before throwing.
        switch (resultType) {
            case ERROR_MIRPAY_SETUP_NOT_COMPLETE:
                return Type.SETUP_NOT_COMPLETE;
            case ERROR_MIRPAY_APP_NEED_TO_UPDATE:
                return Type.APP_UPDATE_REQUIRED;
            case ERROR_MIRPAY_SECURITY_ISSUE:
                return Type.SECURITY_ISSUE;
            case ERROR_MIRPAY_SDK_NEED_TO_UPDATE:
                return Type.SDK_UPDATE_REQUIRED;
            case ERROR_MIRPAY_SDK_WRONG_VERSION:
                return Type.SDK_WRONG_VERSION;
            case ERROR_MIRPAY_ACCESS_DENIED:
                return Type.ACCESS_DENIED;
            case ERROR_MIRPAY_INTERNAL_ERROR:
                return Type.INTERNAL_ERROR;
            // A disconnect that the wallet reports itself maps to the same type as a wallet that
            // could not be reached.
            case ERROR_MIRPAY_DISCONNECTED:
                return Type.DISCONNECTED;
            default:
                return null;
        }
    }

    public enum Type {
        SETUP_NOT_COMPLETE,
        APP_UPDATE_REQUIRED,
        SECURITY_ISSUE,
        SDK_UPDATE_REQUIRED,
        SDK_WRONG_VERSION,
        ACCESS_DENIED,
        INTERNAL_ERROR,
        DISCONNECTED
    }
}
