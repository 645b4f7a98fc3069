/*
 * Builds and reads the reply Messages for service calls, with a ServiceCallResult.ResultType
 * encoded as the what code. A success carries either a string payload in the data Bundle, under
 * the same "DATA" key CallSerializer uses, or an Intent in the message's obj field, while failures
 * carry only the code. toCallResult turns the output of any of the three builders back into a
 * ServiceCallResult.
 */
package com.jaldaro.mirpaysdk.ipc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

public class ResultMessageHelper {

    private static final String DATA_KEY = "DATA";

    public static Message fromIntent(Intent intent) {
        // The three-argument obtain puts the Intent in obj, where toCallResult looks for it; no
        // Bundle is set, so the payload reads back as null.
        return Message.obtain(null, callResultTypeToInt(ServiceCallResult.ResultType.SUCCESS_WITH_INTENT), intent);
    }

    public static Message fromPayload(String payload) {
        Message message = Message.obtain(null, callResultTypeToInt(ServiceCallResult.ResultType.SUCCESS_WITH_DATA));

        Bundle data = new Bundle();
        data.putString(DATA_KEY, payload);

        message.setData(data);

        return message;
    }

    public static Message failMessage(ServiceCallResult.ResultType resultType) {
        // Only the what code is set, so toCallResult yields a null payload and a null intent for
        // this result.
        return Message.obtain(null, callResultTypeToInt(resultType));
    }

    public static ServiceCallResult toCallResult(Message msg) {
        int what = msg.what;
        // getData creates an empty Bundle when none was set, so messages from fromIntent or
        // failMessage give a null payload rather than failing.
        String payload = msg.getData().getString(DATA_KEY);
        // Any obj that is not an Intent becomes null.
        Intent intent = msg.obj instanceof Intent ? (Intent) msg.obj : null;

        return new ServiceCallResult(callResultIntToType(what), payload, intent);
    }

    /**
     * The numbers 0 to 9 must mirror callResultIntToType; for example, ERROR_MIRPAY_ACCESS_DENIED
     * is sent as 7 and read back from 7.
     */
    private static int callResultTypeToInt(ServiceCallResult.ResultType type) {
        switch (type) {
            case SUCCESS_WITH_DATA:
                return 0;
            case SUCCESS_WITH_INTENT:
                return 1;
            case ERROR_MIRPAY_SETUP_NOT_COMPLETE:
                return 2;
            case ERROR_MIRPAY_APP_NEED_TO_UPDATE:
                return 3;
            case ERROR_MIRPAY_SECURITY_ISSUE:
                return 4;
            case ERROR_MIRPAY_SDK_NEED_TO_UPDATE:
                return 5;
            case ERROR_MIRPAY_SDK_WRONG_VERSION:
                return 6;
            case ERROR_MIRPAY_ACCESS_DENIED:
                return 7;
            case ERROR_MIRPAY_INTERNAL_ERROR:
                return 8;
            case ERROR_MIRPAY_DISCONNECTED:
                return 9;
            default:
                throw new IllegalArgumentException("Unsupported callType: " + type);
        }
    }

    /**
     * A code outside 0 to 9 throws IllegalArgumentException, so toCallResult fails on a reply it
     * cannot name.
     */
    private static ServiceCallResult.ResultType callResultIntToType(int type) {
        switch (type) {
            case 0:
                return ServiceCallResult.ResultType.SUCCESS_WITH_DATA;
            case 1:
                return ServiceCallResult.ResultType.SUCCESS_WITH_INTENT;
            case 2:
                return ServiceCallResult.ResultType.ERROR_MIRPAY_SETUP_NOT_COMPLETE;
            case 3:
                return ServiceCallResult.ResultType.ERROR_MIRPAY_APP_NEED_TO_UPDATE;
            case 4:
                return ServiceCallResult.ResultType.ERROR_MIRPAY_SECURITY_ISSUE;
            case 5:
                return ServiceCallResult.ResultType.ERROR_MIRPAY_SDK_NEED_TO_UPDATE;
            case 6:
                return ServiceCallResult.ResultType.ERROR_MIRPAY_SDK_WRONG_VERSION;
            case 7:
                return ServiceCallResult.ResultType.ERROR_MIRPAY_ACCESS_DENIED;
            case 8:
                return ServiceCallResult.ResultType.ERROR_MIRPAY_INTERNAL_ERROR;
            case 9:
                return ServiceCallResult.ResultType.ERROR_MIRPAY_DISCONNECTED;
            default:
                throw new IllegalArgumentException("Unsupported callType: " + type);
        }
    }
}
