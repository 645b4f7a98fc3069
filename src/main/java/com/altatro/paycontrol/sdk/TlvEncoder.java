package com.altatro.paycontrol.sdk;

import java.nio.ByteBuffer;

class TlvEncoder {

    /**
     * Layout is 1 tag byte, a 4-byte big-endian length, then the value; for example a 3-byte value
     * gives 8 bytes: tag, 00 00 00 03, value. Null or empty input gives no bytes.
     */
    private static byte[] wrapTlv(byte tag, final byte[] inputData) {
        byte[] result;

        if(null==inputData || 0 == inputData.length)
            return new byte[0];

        result = new byte[5 + inputData.length];
        result[0] = tag;   // any tag
        byte[] len = ByteBuffer.allocate(4).putInt(inputData.length).array();
        result[1] = len[0];
        result[2] = len[1];
        result[3] = len[2];
        result[4] = len[3];
        for(int i
                = 0; i < inputData.length; ++i)
            result[5 + i] = inputData[i];
        return result;
    }

    /**
     * The field order is transaction data, user id, an optional fingerprint, then the timestamp;
     * the fingerprint TLV is left out when the value is null or empty.
     */
    protected static byte[] buildTransactionRequest(Transaction t, String fingerPrint, long epochSeconds) {
        StringBuilder builder = new StringBuilder();
        builder.append(HexCodec.toHex(transactionDataTlv(t.getDataForConfirmation())));
        builder.append(HexCodec.toHex(userIdTlv(t.getUserId().getBytes())));
        if(null!=fingerPrint && !fingerPrint.isEmpty()) {
            builder.append(HexCodec.toHex(fingerPrintTlv(fingerPrint.getBytes())));
        }
        // HexCodec.toBytes turns the epoch seconds into the timestamp value, and timestampTlv then
        // wraps those bytes.
        builder.append(HexCodec.toHex(timestampTlv(HexCodec.toBytes(epochSeconds))));

        // Each TLV is turned into hex, joined, and turned back into bytes, so the result is the
        // TLVs back to back.
        return HexCodec.fromHex(builder.toString());
    }

    /**
     * Same layout as buildTransactionRequest, but the transaction data is built for the given
     * authMethod.
     */
    protected static byte[] buildConfirmation(Transaction t, String fingerPrint, final String authMethod, long epochSeconds) {
        StringBuilder builder = new StringBuilder();
        builder.append(HexCodec.toHex(transactionDataTlv(t.getDataForConfirmation(authMethod))));
        builder.append(HexCodec.toHex(userIdTlv(t.getUserId().getBytes())));
        if(null!=fingerPrint && !fingerPrint.isEmpty()) {
            builder.append(HexCodec.toHex(fingerPrintTlv(fingerPrint.getBytes())));
        }
        builder.append(HexCodec.toHex(timestampTlv(HexCodec.toBytes(epochSeconds))));

        return HexCodec.fromHex(builder.toString());
    }

    protected static byte[] buildFingerprintRequest(PCKey key, String fingerPrint, long epochSeconds) {
        // The fingerprint is required here: a null fingerprint throws at getBytes.
        return HexCodec.fromHex(HexCodec.toHex(systemIdTlv(key.getSystemId().getBytes())) +
                HexCodec.toHex(userIdTlv(key.getUserId().getBytes())) +
                HexCodec.toHex(fingerPrintTlv(fingerPrint.getBytes())) +
                HexCodec.toHex(timestampTlv(HexCodec.toBytes(epochSeconds)))
        );
    }

    /**
     * Request for push registration
     * @param key PCKey
     * @param skey push security token id
     * @param epochSeconds timestamp
     * @return byte array
     */
    protected static byte[] buildPushRegistration(PCKey key, String skey, long epochSeconds) {
        return HexCodec.fromHex(HexCodec.toHex(systemIdTlv(key.getSystemId().getBytes())) +
                HexCodec.toHex(userIdTlv(key.getUserId().getBytes())) +
                HexCodec.toHex(deviceTypeTlv("Android".getBytes())) +
                HexCodec.toHex(pushSecurityTokenIdTlv(skey.getBytes())) +
                HexCodec.toHex(timestampTlv(HexCodec.toBytes(epochSeconds)))
        );
    }

    protected static byte[] buildPushNotificationRequest(PCKey key, PushNotificationData pushData, long epochSeconds) {
        String deviceType = "Android", token = pushData.getToken();
        // Only the HMS service type is sent as "Huawei"; every other service type is sent as
        // "Android".
        if (pushData.getServiceType() == PushNotificationData.ServiceType.HMS) deviceType = "Huawei";

        return HexCodec.fromHex(HexCodec.toHex(systemIdTlv(key.getSystemId().getBytes())) +
                HexCodec.toHex(userIdTlv(key.getUserId().getBytes())) +
                HexCodec.toHex(deviceTypeTlv(deviceType.getBytes())) +
                HexCodec.toHex(deviceIdTlv(token.getBytes())) +
                HexCodec.toHex(timestampTlv(HexCodec.toBytes(epochSeconds)))
        );
    }

    /**
     * Request carrying a public key
     * @param key PCKey
     * @param keystoreId public key value
     * @param epochSeconds timestamp
     * @return  byte array
     */
    protected static byte[] buildPublicKeyRequest(PCKey key, String keystoreId, long epochSeconds) {
        return HexCodec.fromHex(HexCodec.toHex(systemIdTlv(key.getSystemId().getBytes())) +
                HexCodec.toHex(userIdTlv(key.getUserId().getBytes())) +
                HexCodec.toHex(publicKeyTlv(keystoreId.getBytes())) +
                HexCodec.toHex(timestampTlv(HexCodec.toBytes(epochSeconds)))
        );
    }

    /**
     * Request current transaction status
     * @param key PCKey
     * @param txnId comma-separated values, each sent in its own TransactionStatus tag
     * @param epochSeconds timestamp
     * @return  byte array
     */
    protected static byte[] buildTransactionStatus(PCKey key, String txnId, long epochSeconds) {
        StringBuilder builder = new StringBuilder();
        builder.append(HexCodec.toHex(userIdTlv(key.getUserId().getBytes())));
        // An empty or trailing segment yields an empty value, and wrapTlv leaves it out.
        String[] tk = txnId.split(",");
        for(int i=0; i<tk.length; ++i) {
            builder.append(HexCodec.toHex(transactionStatusTlv(tk[i].getBytes())));
        }
        builder.append(HexCodec.toHex(timestampTlv(HexCodec.toBytes(epochSeconds))));

        return HexCodec.fromHex(builder.toString());
    }

    /**
     * Request made of a transaction id and a timestamp
     * @param transactionId Transaction ID
     * @param epochSeconds timestamp
     * @return byte array
     */
    protected static byte[] buildTransactionIdRequest(String transactionId, long epochSeconds) {
        return HexCodec.fromHex(HexCodec.toHex(transactionIdTlv(transactionId.getBytes())) +
                HexCodec.toHex(timestampTlv(HexCodec.toBytes(epochSeconds)))
        );
    }

    /**
     * Tag for transaction id
     * @param value TransactionId field
     * @return  byte array
     */
    public static byte[] transactionIdTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x15, value);
        logTlv("TransactionId", r);
        return r;
    }

    /**
     * Tag for system id
     * @param value SystemId field
     * @return  byte array
     */
    public static byte[] systemIdTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x16, value);
        logTlv("SystemId", r);
        return r;
    }

    /**
     * Tag for user id
     * @param value UserId field
     * @return byte array
     */
    public static byte[] userIdTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x12, value);
        logTlv("UserId", r);
        return r;
    }

    /**
     * Tag for device id
     * @param value token field
     * @return byte array
     */
    public static byte[] deviceIdTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x18, value);
        logTlv("DeviceId", r);
        return r;
    }

    /**
     * Tag for push security token id
     * @param value pushSecurityToken field
     * @return byte array
     */
    public static byte[] pushSecurityTokenIdTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x22, value);
        logTlv("PushSecurityTokenId", r);
        return r;
    }

    /**
     * Tag for os name
     * @param value of corresponding field
     * @return byte array
     */
    public static byte[] deviceTypeTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x17, value);
        logTlv("DeviceType", r);
        return r;
    }

    /**
     * Tag for public key
     * @param value of corresponding field
     * @return byte array
     */
    public static byte[] publicKeyTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x21, value);
        logTlv("PublicKey", r);
        return r;
    }

    /**
     * Tag for FingerPrint
     * @param value FingerPrint field
     * @return byte array
     */
    public static byte[] fingerPrintTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x13, value);
        logTlv("FingerPrint", r);
        return r;
    }

    /**
     * Tag for Timestamp
     * @param value Timestamp field
     * @return byte array
     */
    public static byte[] timestampTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x14, value);
        logTlv("T", r);
        return r;
    }

    /**
     * Tag for status of transaction
     * @param value status field
     * @return byte array
     */
    public static byte[] transactionStatusTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x19, value);
        logTlv("TransactionStatus", r);
        return r;
    }

    /**
     * Tag for transaction data
     * @param value TransactionData field
     * @return byte array
     */
    public static byte[] transactionDataTlv(final byte[] value) {
        byte[] r= wrapTlv((byte)0x11, value);
        logTlv("TransactionData", r);
        return r;
    }


    private static void logTlv(final String tag, final byte[] tlv) {
        PCLog.logInfo("TLV", String.format("=== TLV for tag %s (%s): %s", tag, tlv.length, HexCodec.toHex(tlv)));
    }
}
