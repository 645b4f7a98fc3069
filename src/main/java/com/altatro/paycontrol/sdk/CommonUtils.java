/*
 * Static helpers that read optional JSON fields with fallback defaults, check the device language,
 * and do small time, string and byte-order conversions.
 */
package com.altatro.paycontrol.sdk;

import java.util.Locale;

import org.json.JSONObject;

class CommonUtils {


    /**
     * Returns -1 when the key is missing, holds JSON null, or cannot be read as an int, because
     * getInt's exception is swallowed. A stored -1 looks the same as a missing one.
     */
    protected static int getIntOrMinusOne(JSONObject o, String key) {
        try {
            if (o.has(key) && !o.isNull(key)) {
                return o.getInt(key);
            }
        } catch (Exception t) {
            // do nothing
        }
        return -1;
    }

    protected static int getIntOrZero(JSONObject o, String key) {
        try {
            if (o.has(key) && !o.isNull(key)) {
                return o.getInt(key);
            }
        } catch (Exception t) {
            // do nothing
        }
        return 0;
    }

    /**
     * Besides a missing key or JSON null, the text "null" in any letter case also gives null; for
     * example "NULL" gives null.
     */
    protected static String getStringOrNull(JSONObject o, String key) {
        try {
            String val = null;

            if (o.has(key) && !o.isNull(key)) {
                val = o.getString(key);
            }

            return (null == val || val.equalsIgnoreCase("null")) ? null : val;
        } catch (Exception t) {
            // do nothing
        }
        return null;
    }

    protected static boolean isCyrillicLocale() {
        String lang = Locale.getDefault().getLanguage();
        return lang.equalsIgnoreCase("ru") || lang.equalsIgnoreCase("be") || lang.equalsIgnoreCase("uk");
    }

    public static final long toSeconds(final long millis) {
        // Integer division truncates toward zero: 1999 gives 1 and -1999 gives -1.
        return millis / 1000;
    }

    public static boolean toBoolean(final String s) {
        return Boolean.parseBoolean(s);
    }

    /**
     * Reverses in place and returns the same array, so the caller's array changes. In an
     * odd-length array the middle byte stays put.
     */
    public static byte[] reverseBytes(byte[] val) {
        for(int i = 0; i < val.length / 2; i++) {
            byte temp = val[i];
            val[i] = val[val.length - i - 1];
            val[val.length - i - 1] = temp;
        }
        return val;
    }

    public static int parseSignedInt(String s) {
        int signedResult = -1;
        try {
            // Every non-digit is removed, so "-12a3" becomes "123". No digits left, an overflowing
            // value or a null s all end in the catch and give -1.
            String val = s.replaceAll("[\\D]", ""); // remove all non-numerics
            signedResult = Integer.parseInt(val);
        } catch (Exception e) {
            signedResult = -1;
        }

        // The sign is restored only from a leading '-': "-12a3" gives -123, "1-2" gives 12, and
        // "-0" stays 0.
        if (null != s && s.length() > 0 && s.charAt(0) == '-' && signedResult > 0) {
            signedResult *= -1;
        }

        return signedResult;

    }

}
