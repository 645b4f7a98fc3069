package com.altatro.paycontrol.sdk;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A transaction to confirm or decline: its text and/or binary data, the user and system it belongs
 * to, its id on the server and the length of its decimal confirmation code (-1 when unset).
 * <p>
 * Formats:
 * <ul>
 * <li>Transaction QR code, lines like the key QR code's: "203", system id, user id, transaction id,
 * code length (empty when unset), then the text (its remaining lines).</li>
 * <li>Server answer to get_transaction_data over JSON: {"answer": {"transaction_id", "system_id",
 * "user_id", "transaction_text", "transaction_binary" (Base64), "confirm_code_length"}}; text or
 * binary data is required.</li>
 * <li>Server answer over the form interface: the QR code's lines without its first.</li>
 * <li>Data for confirmation (TlvEncoder's transaction data): the text's UTF-8 bytes followed by the
 * binary data; for a decline, followed by the reason's UTF-8 bytes too.</li>
 * </ul>
 */
public class Transaction {
    private String transactionText;
    private byte[] binaryData;
    private String userId;
    private String systemId;
    private String transactionId;
    /**
     * -1 means no length was given; a QR code with an empty length line leaves it at -1.
     */
    private int confirmationCodeLength = -1;

    public String getTransactionText() {
        return transactionText;
    }

    public void setTransactionText(String transactionText) {
        this.transactionText = transactionText;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getConfirmationCodeLength() {
        return confirmationCodeLength;
    }

    /**
     * Reads a transaction QR code; returns a {@link ScanResultEnum} id.
     */
    protected int parseFromQr(String qr) {
        if (qr == null || qr.isEmpty()) {
            return ScanResultEnum.ERR_EMPTY.id;
        }
        // Dropping \r first lets CRLF codes split the same way as LF ones. The limit of 6 keeps
        // the text whole, so "203\nS\nU\nT\n6\nPay\n10" gives the text "Pay\n10".
        String[] lines = qr.replace("\r", "").split("\n", 6);
        // The type is checked before the line count, so a short code of another kind reports
        // ERR_WRONG_TYPE, not ERR_FORMAT.
        if (!lines[0].trim().equals(String.valueOf(PayControlHelper.CODE_203))) {
            return ScanResultEnum.ERR_WRONG_TYPE.id;
        }
        if (lines.length < 6) {
            return ScanResultEnum.ERR_FORMAT.id;
        }
        int codeLength = -1;
        // An empty length line leaves -1, and anything else that is not an integer is a format
        // error.
        if (!lines[4].trim().isEmpty()) {
            try {
                codeLength = Integer.parseInt(lines[4].trim());
            } catch (NumberFormatException e) {
                return ScanResultEnum.ERR_FORMAT.id;
            }
        }
        // The text is not trimmed, so a line of only spaces still counts as data.
        if (lines[5].isEmpty()) {
            return ScanResultEnum.ERR_NO_DATA.id;
        }
        // Fields are set only after every check passes, so a failed parse leaves the earlier
        // values in place.
        systemId = lines[1].trim();
        userId = lines[2].trim();
        transactionId = lines[3].trim();
        confirmationCodeLength = codeLength;
        transactionText = lines[5];
        // QR codes carry no binary part, and clearing it drops any left over from an earlier JSON
        // parse.
        binaryData = null;
        return ScanResultEnum.ERR_OK.id;
    }

    /**
     * Reads the server's form answer; returns a {@link ScanResultEnum} id.
     */
    protected int parseFromResponse(String response) {
        if (response == null || response.isEmpty()) {
            return ScanResultEnum.ERR_EMPTY.id;
        }
        // Prefixing the type line lets the form answer reuse the QR parser; an answer with fewer
        // than five lines gives ERR_FORMAT.
        return parseFromQr(PayControlHelper.CODE_203 + "\n" + response);
    }

    /**
     * Reads the server's JSON answer; returns a {@link ScanResultEnum} id.
     */
    protected int parseFromJsonResponse(String response) {
        if (response == null || response.isEmpty()) {
            return ScanResultEnum.ERR_EMPTY.id;
        }
        try {
            JSONObject answer = NetworkProvider.parseJsonPath(response, "answer");
            String text = CommonUtils.getStringOrNull(answer, "transaction_text");
            String binary = CommonUtils.getStringOrNull(answer, "transaction_binary");
            // Either text or binary data is enough; only both missing is an error.
            if (text == null && binary == null) {
                return ScanResultEnum.ERR_NO_DATA.id;
            }
            byte[] data = HexCodec.decodeBase64(binary);
            // A missing binary decodes to null, which is allowed, but binary that is present and
            // undecodable is a format error.
            if (binary != null && data == null) {
                return ScanResultEnum.ERR_FORMAT.id;
            }
            transactionText = text;
            binaryData = data;
            transactionId = CommonUtils.getStringOrNull(answer, "transaction_id");
            systemId = CommonUtils.getStringOrNull(answer, "system_id");
            userId = CommonUtils.getStringOrNull(answer, "user_id");
            confirmationCodeLength = CommonUtils.getIntOrMinusOne(answer, "confirm_code_length");
            return ScanResultEnum.ERR_OK.id;
        } catch (Exception e) {
            // Any exception from the JSON or the helpers becomes ERR_FORMAT, and the fields stay
            // untouched.
            return ScanResultEnum.ERR_FORMAT.id;
        }
    }

    protected byte[] getDataForConfirmation() {
        // A null text or binary counts as empty, so the result is never null. For example, text
        // "ab" and binary {1} give {0x61, 0x62, 0x01}.
        byte[] text = transactionText == null ? new byte[0] : transactionText.getBytes(StandardCharsets.UTF_8);
        byte[] binary = binaryData == null ? new byte[0] : binaryData;
        // No separator or length is written, so the bytes alone do not show where the text ends
        // and the binary begins.
        byte[] data = new byte[text.length + binary.length];
        System.arraycopy(text, 0, data, 0, text.length);
        System.arraycopy(binary, 0, data, text.length, binary.length);
        return data;
    }

    /**
     * This is the decline variant; a null reason appends nothing and gives the same bytes as the
     * plain confirmation.
     */
    protected byte[] getDataForConfirmation(String reason) {
        byte[] data = getDataForConfirmation();
        byte[] why = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[data.length + why.length];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(why, 0, result, data.length, why.length);
        return result;
    }
}
