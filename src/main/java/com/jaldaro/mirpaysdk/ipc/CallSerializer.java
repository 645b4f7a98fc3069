/*
 * Converts a ServiceCall to and from an Android Message. The call type travels as the what code,
 * and the session id and payload travel as strings in the data Bundle. deserializeCall undoes
 * serializeCall only while the two private switches map each type to the same number.
 */
package com.jaldaro.mirpaysdk.ipc;

import android.os.Bundle;
import android.os.Message;

public class CallSerializer {

    private static final String SESSION_ID_KEY = "SESSION_ID";
    private static final String DATA_KEY = "DATA";

    public static Message serializeCall(ServiceCall call) {
        // Message.obtain reuses a pooled Message with no target Handler; CARD_DETAILS, for
        // example, goes out as what 2.
        Message message = Message.obtain(null, callTypeToInt(call.getCallType()));

        Bundle data = new Bundle();

        // The session key is left out when it is null, as for INIT calls, and getString then reads
        // it back as null.
        if (call.getSessionId() != null) {
            data.putString(SESSION_ID_KEY, call.getSessionId());
        }

        data.putString(DATA_KEY, call.getPayload());

        message.setData(data);

        return message;
    }

    public static ServiceCall deserializeCall(Message msg) {
        int what = msg.what;

        String payload = null;
        String sessionId = null;

        Bundle data = msg.getData();

        if (data != null) {
            payload = data.getString(DATA_KEY);
            sessionId = data.getString(SESSION_ID_KEY);
        }

        return new ServiceCall(callIntToType(what), sessionId, payload);
    }

    private static int callTypeToInt(ServiceCall.CallType type) {
        switch (type) {
            case INIT:
                return 0;
            case CARD_LIST:
                return 1;
            case CARD_DETAILS:
                return 2;
            case ADD_CARD:
                return 3;
            default:
                throw new IllegalArgumentException("Unsupported callType: " + type);
        }
    }

    /**
     * A code outside 0 to 3 throws IllegalArgumentException rather than yielding a call.
     */
    private static ServiceCall.CallType callIntToType(int type) {
        switch (type) {
            case 0:
                return ServiceCall.CallType.INIT;
            case 1:
                return ServiceCall.CallType.CARD_LIST;
            case 2:
                return ServiceCall.CallType.CARD_DETAILS;
            case 3:
                return ServiceCall.CallType.ADD_CARD;
            default:
                throw new IllegalArgumentException("Unsupported callType: " + type);
        }
    }
}
