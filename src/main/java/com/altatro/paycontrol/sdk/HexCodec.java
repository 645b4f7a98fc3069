package com.altatro.paycontrol.sdk;

import android.util.Base64;

import java.nio.ByteBuffer;

/**
 * <p> A class for Internal use. </p>
 * Conversions between bytes and their hexadecimal or Base64 text; null in gives null out.
 */
class HexCodec {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits a byte.
     */
    protected static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits that the shift copies in from a negative byte, so 0xA5
            // gives 'A' then '5'.
            hex[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            hex[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Reads hex digits of either case; an odd length or a non-hex character gives null.
     */
    protected static byte[] fromHex(String hex) {
        // An odd length cannot be split into digit pairs.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // For example, "7f" gives high 7 and low 15, so the byte is 0x7F.
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    protected static String encodeBase64(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 gives null.
     */
    protected static byte[] decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The value's 8 bytes, most significant first.
     */
    protected static byte[] toBytes(long value) {
        // For example, 1 gives seven zero bytes followed by 0x01.
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
