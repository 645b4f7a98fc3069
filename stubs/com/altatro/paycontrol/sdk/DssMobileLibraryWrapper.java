package com.altatro.paycontrol.sdk;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the signing SDK's native key library for DSS keys (not this project's code), which
 * can't be had: the same static calls DssPCKey makes, doing the work in Java. Keys live in memory
 * behind handles; password-encrypted key data has the form the SDK's own password encryption gives
 * (CryptoUtils, the user id as salt), so DSS keys work like regular ones. A truncated HMAC (modes 6
 * to 10) is the dynamic truncation of the full HMAC, 4 bytes (5 for mode 10), least significant
 * first.
 */
final class DssMobileLibraryWrapper {
    private static final int OK = 0;
    private static final int ERROR = 1;

    private static final Map<Long, byte[]> keys = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(0x5000);

    private DssMobileLibraryWrapper() {
    }

    private static long put(byte[] key) {
        long handle = nextHandle.incrementAndGet();
        keys.put(handle, key);
        return handle;
    }

    /** The raw key data: the HMAC key, then the auth key, of equal length. */
    static int importRawKeys(byte[] userId, int userIdLen, byte[] keyValue, long[] hmacHandle, long[] authHandle) {
        if (keyValue == null || keyValue.length < 2 || keyValue.length % 2 != 0) {
            return ERROR;
        }
        hmacHandle[0] = put(Arrays.copyOfRange(keyValue, 0, keyValue.length / 2));
        authHandle[0] = put(Arrays.copyOfRange(keyValue, keyValue.length / 2, keyValue.length));
        return OK;
    }

    static int importEncryptedKeys(byte[] userId, int userIdLen, byte[] keyValue, byte[] password, int passwordLen,
                                   long[] hmacHandle, long[] authHandle) {
        byte[] raw = CryptoUtils.decryptWithPassword(new String(password, 0, passwordLen),
                Arrays.copyOf(userId, userIdLen), keyValue);
        return raw == null ? ERROR : importRawKeys(userId, userIdLen, raw, hmacHandle, authHandle);
    }

    static int exportKeys(long hmacHandle, long authHandle, byte[] userId, int userIdLen, byte[] password, int passwordLen,
                          int flags, byte[] out, int[] outLen) {
        byte[] hmacKey = keys.get(hmacHandle);
        byte[] authKey = keys.get(authHandle);
        if (hmacKey == null || authKey == null) {
            return ERROR;
        }
        byte[] both = new byte[hmacKey.length + authKey.length];
        System.arraycopy(hmacKey, 0, both, 0, hmacKey.length);
        System.arraycopy(authKey, 0, both, hmacKey.length, authKey.length);
        byte[] encrypted = CryptoUtils.encryptWithPassword(new String(password, 0, passwordLen),
                Arrays.copyOf(userId, userIdLen), both);
        if (encrypted == null || encrypted.length > out.length) {
            return ERROR;
        }
        System.arraycopy(encrypted, 0, out, 0, encrypted.length);
        outLen[0] = encrypted.length;
        return OK;
    }

    static int generateHMAC(long handle, byte[] data, int dataLen, int macMode, byte[] out) {
        byte[] key = keys.get(handle);
        byte[] mac = key == null ? null : CryptoUtils.hmacSha256(key, Arrays.copyOf(data, dataLen));
        if (mac == null) {
            return ERROR;
        }
        if (macMode == 0 || out.length >= mac.length) {
            System.arraycopy(mac, 0, out, 0, Math.min(out.length, mac.length));
            return OK;
        }
        int offset = mac[mac.length - 1] & 0x0F;
        byte[] window = Arrays.copyOfRange(mac, offset, offset + out.length);
        window[0] &= 0x7F;
        for (int i = 0; i < out.length; i++) {
            out[i] = window[out.length - 1 - i];
        }
        return OK;
    }

    static int freeHandle(long handle) {
        return keys.remove(handle) == null ? ERROR : OK;
    }
}
