/*
 * Holds an immutable request to the service: its type, an optional session id and a string payload
 * whose meaning depends on the type.
 */
package com.jaldaro.mirpaysdk.ipc;

public class ServiceCall {

    private final CallType mCallType;
    private final String mSessionId;
    private final String mPayload;

    /**
     * Package-private, so outside code builds calls through the factories, while CallSerializer
     * can still rebuild any decoded call.
     */
    ServiceCall(CallType callType, String sessionId, String payload) {
        mCallType = callType;
        mSessionId = sessionId;
        mPayload = payload;
    }

    /**
     * INIT is the only factory with a null session id; its payload is the SDK version string.
     */
    public static ServiceCall init(String sdkVersion) {
        return new ServiceCall(CallType.INIT, null, sdkVersion);
    }

    public static ServiceCall cardList(String sesionId) {
        return new ServiceCall(CallType.CARD_LIST, sesionId, null);
    }

    public static ServiceCall cardDetails(String sessionId, String cardId) {
        return new ServiceCall(CallType.CARD_DETAILS, sessionId, cardId);
    }

    public static ServiceCall addCard(String sessionId, String encryptedPlastick) {
        return new ServiceCall(CallType.ADD_CARD, sessionId, encryptedPlastick);
    }


    public CallType getCallType() {
        return mCallType;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getPayload() {
        return mPayload;
    }

    public enum CallType {
        INIT,
        CARD_LIST,
        CARD_DETAILS,
        ADD_CARD
    }

}
