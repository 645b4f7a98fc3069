/*
 * Turns raw bytes into a fixed-length string of decimal digits. In one mode, truncate reads up to
 * 8 bytes as a big-endian long with the top bit cleared. In the other, it reads the hex of all the
 * bytes as one number. Either way it keeps the last resultLen digits after left-padding with
 * zeros. getResultLength picks that length from a digit count.
 */
package com.altatro.paycontrol.sdk;

import java.nio.ByteBuffer;

class DynamicTruncation {

    /**
     * Adds one base-16 digit at a time, so "1F" gives 31. The arithmetic wraps in long once there
     * are more than 16 digits.
     */
    private static long hexToLong(final String s) {
        long bytes = 0;
        String suffix = s.toUpperCase();
        for (int i = 0; i < suffix.length(); i++)
            bytes = bytes*16 + "0123456789ABCDEF".indexOf(suffix.charAt(i));
        return bytes;
    }

    private static String padLeft(final String s, int size, char symbol) {
        // Right-justifies s in a field size wide and swaps the padding spaces for symbol, so
        // ("42", 5, '0') gives "00042". Longer strings are not cut.
        return String.format("%1$" + size + "s", s).replace(' ', symbol);
    }

    protected static String truncate(final byte[] hma, int resultLen, boolean mod64) {
        // mod64 reads the bytes as a 63-bit number; otherwise the whole hex value is converted.
        // The last resultLen digits of the zero-padded number are returned.
        if(hma[0]=='L') {
            // This writes into the caller's array.
            hma[0]='\0';
        }
        String result;

        PCLog.logInfo("TruncateHelper", "=== P: " + HexCodec.toHex(hma));

        if(mod64) {
            // Copies the bytes right-aligned into 8 bytes; for example, 4 input bytes fill
            // positions 4 to 7. More than 8 input bytes gives a negative index and throws.
            byte[] Plong = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
            for (int i = 0; i < hma.length; ++i) {
                Plong[8 - hma.length + i] = hma[i];
            }
            PCLog.logInfo("TruncateHelper", "=== Plong: " + HexCodec.toHex(Plong));
            long DT = ByteBuffer.wrap(Plong).getLong();
            // Shifting left then unsigned right clears the sign bit, so DT is never negative;
            // 0x8000000000000001 becomes 1.
            DT = ((DT << 1) >>> 1);
            PCLog.logInfo("TruncateHelper", "=== DT: " + DT);

            String t = padLeft(String.valueOf(DT), resultLen, '0');
            // Keeps the last resultLen characters: DT 1234567 with resultLen 4 gives "4567", and
            // DT 12 gives "0012".
            result = t.substring(t.length() - resultLen);
        } else {
            String t = padLeft(String.valueOf(hexToLong(HexCodec.toHex(hma))), resultLen, '0');
            result = t.substring(t.length() - resultLen);
        }
        PCLog.logInfo("TruncateHelper", "=== result: " + result);
        return result;
    }

    protected static int getResultLength(int digits, boolean mod64) {
        // The default is 32, or 1 in mod64 mode. For 6 to 9 digits the length becomes 4, and for
        // 10 digits it becomes 5, whatever mod64 is.
        int resultLength = 32;
        if(mod64) {
            resultLength = 1;
        }
        switch (digits) {
            case 6:
            case 7:
            case 8:
            case 9:
                resultLength = 4;
                break;
            case 10:
                resultLength = 5;
                break;
        }
        return resultLength;
    }

}
