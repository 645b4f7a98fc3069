/*
 * Seals key bytes under a password and builds the HMAC and hash values used for key files and
 * one-time codes. encryptWithPassword derives a 32-byte AES key with PBKDF2-HMAC-SHA256 over 2000
 * rounds, pads the data with 0x0b bytes to a multiple of 32, encrypts it with AES in ECB mode and
 * appends HMAC-SHA256 of the padded plaintext under the same key. decryptWithPassword splits that
 * layout, decrypts, recomputes and compares the HMAC, then strips the padding. hmacToString
 * renders an HMAC as full hex or as a folded short code.
 */
package com.altatro.paycontrol.sdk;

import android.util.Base64;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

class CryptoUtils {

    /**
     * Counts the bytes needed to reach the next multiple of blocksize, then copies data over an
     * array prefilled with 0x0b; 40 bytes with blocksize 32 gives i = 24 and 64 bytes, while 64
     * bytes stays 64 with no padding added.
     */
    protected static byte[] padToBlock(byte[] data, int blocksize) {
        int i = 0;
        while ((data.length + i) % blocksize != 0) {
            i++;
        }

        byte[] temp = new byte[data.length + i];

        Arrays.fill(temp, (byte) 0x0b);
        System.arraycopy(data, 0, temp, 0, data.length);

        return temp;
    }

    /**
     * Output is ciphertext followed by a 32-byte HMAC, and NoPadding keeps the length, so 64 bytes
     * in gives 64 + 32 = 96 bytes out. Null or empty data, empty salt, null or empty password and
     * any cipher or MAC failure give null.
     */
    public static byte[] encryptWithPassword(String password, byte[] salt, byte[] plainKeyData) {
        if (plainKeyData == null || plainKeyData.length == 0 || salt.length == 0 || password == null || password.isEmpty()) {
            return null;
        }

        byte[] kek;
        PCLog.logInfo("PCKey", "=== regular: generating KEK...");
        kek = CryptoUtils.deriveKey(password, salt, 2000);
        PCLog.logInfo("PCKey", "=== regular: done");

        // AES with NoPadding needs a multiple of 16 bytes; padding to 32 meets that, and
        // removePadding undoes it after decryption.
        byte[] padded_data = padToBlock(plainKeyData, 32);

        try {
            final SecretKeySpec aesKey = new SecretKeySpec(kek, "AES");
            final Cipher aesCipher = Cipher.getInstance("AES/ECB/NoPadding");

            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);

            PCLog.logInfo("PCKey", "=== regular: ciphering...");
            byte[] encryptedKey = aesCipher.doFinal(padded_data);
            PCLog.logInfo("PCKey", "=== regular: done");

            if (encryptedKey == null) {
                return null;
            }
            PCLog.logInfo("PCKey", "=== regular: encrypt_data_with_password::encryptedKey = " + encryptedKey.length + " bytes");


            // The MAC covers the padded plaintext, not the ciphertext, so decryptWithPassword has
            // to decrypt first and then recompute it over the decrypted block.
            byte[] hmac = hmacSha256(kek, padded_data);

            if (hmac == null) {
                return null;
            }
            PCLog.logInfo("PCKey", "=== regular: encrypt_data_with_password::HMAC = " + HexCodec.toHex(hmac));

            byte[] result = new byte[encryptedKey.length + hmac.length];

            System.arraycopy(encryptedKey, 0, result, 0, encryptedKey.length);
            System.arraycopy(hmac, 0, result, encryptedKey.length, hmac.length);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Walks back over trailing 0x0b bytes, then rounds an odd kept length up by one, so the result
     * always has even length: for 64 bytes whose last 31 are 0x0b, 33 remain and 34 are returned.
     * The even length lets importEncryptedKeys split it into equal halves.
     */
    protected static byte[] removePadding(byte[] data) {
        int i = data.length;
        while (i > 0 && data[i - 1] == 0x0b) {
            i--;
        }
        if (i % 2 == 1) {
            i++;
        }
        byte[] temp = new byte[i];

        System.arraycopy(data, 0, temp, 0, i);
        return temp;
    }

    /**
     * Treats everything but the last 32 bytes as ciphertext and those 32 as the HMAC. Input under
     * 64 bytes is rejected, ciphertext not a multiple of 16 makes the cipher throw and yields
     * null, and a wrong password gives a different key, so the HMAC comparison fails and null
     * comes back.
     */
    public static byte[] decryptWithPassword(String password, byte[] salt, byte[] data) {
        if (data == null || (data.length < 64) || salt.length == 0 || password == null || password.isEmpty()) {
            return null;
        }

        PCLog.logInfo("PCKey","=== regular: decrypt_data_with_password::data_to_decrypt = " + data.length + " bytes");
        byte[] check_key = deriveKey(password, salt, 2000);

        byte[] check_hmac = new byte[32];
        byte[] encrypted_data = new byte[data.length - 32];

        System.arraycopy(data, 0, encrypted_data, 0, data.length - 32);
        System.arraycopy(data, encrypted_data.length, check_hmac, 0, 32);

        PCLog.logInfo("PCKey","=== regular: decrypt_data_with_password::check_hmac = " + HexCodec.toHex(check_hmac));
        PCLog.logInfo("PCKey","=== regular: decrypt_data_with_password::encrypted_data = " + encrypted_data.length + " bytes");

        try {
            final SecretKeySpec aesKey = new SecretKeySpec(check_key, "AES");
            final Cipher aesCipher = Cipher.getInstance("AES/ECB/NoPadding");
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey);

            byte[] decryptedData = aesCipher.doFinal(encrypted_data);

            if (decryptedData == null) {
                return null;
            }

            byte[] decryptedHmac = hmacSha256(check_key, decryptedData);

            if (decryptedHmac == null) {
                return null;
            }
            if (PCLog.verboseEnabled) {
                PCLog.logInfo("PCKey","=== regular: decrypt_data_with_password::calculated hmac = " + HexCodec.toHex(decryptedHmac));
            }
            if (!Arrays.equals(check_hmac, decryptedHmac)) {
                return null;
            }

            return removePadding(decryptedData);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shrinks the HMAC to (d/3)*2 bytes by XOR-ing consecutive blocks, with integer division
     * throughout, then passes the result and d to DynamicTruncation. For a 32-byte HMAC, d = 6 or
     * 8 gives 4 bytes from 8-byte blocks; d = 10 gives 6 bytes from 5-byte blocks, covering the
     * first 30 input bytes.
     */
    private static String foldAndEncode(byte[] data, int d) {
        PCLog.logInfo("Cipher", "=== regular: Starting truncate...");
        PCLog.logInfo("Cipher", "=== D: " + d);

        int target_len = new BigDecimal((d / 3) * 2).setScale(0, RoundingMode.DOWN).intValue();
        if (target_len == 0) {
            target_len = 1;
        }
        PCLog.logInfo("Cipher", "=== Dhex: " + target_len);
        int len = data.length;
        PCLog.logInfo("Cipher", "=== L: " + len);
        int block_len = new BigDecimal(len / target_len).setScale(0, RoundingMode.UP).intValue();
        PCLog.logInfo("Cipher", "=== BL: " + block_len);

        byte[] folded_data = new byte[target_len];
        for (int i = 0; i < target_len; i++) {
            folded_data[i] = data[i * block_len];

            for (int j = 1; j < block_len; j++) {
                folded_data[i] = (byte) (folded_data[i] ^ data[(i * block_len) + j]);
            }
        }

        return DynamicTruncation.truncate(folded_data, d, true);
    }

    /**
     * PBKDF2 with HMAC-SHA256 asked for 256 bits, so both callers get a 32-byte key and therefore
     * AES-256.
     */
    private static byte[] deriveKey(String password, byte[] salt, int iterations) {
        byte[] passw = null;
        byte[] res_key;

        try {
            passw = password.getBytes("UTF-8");
        } catch (Exception e) {
            passw = password.getBytes();
        }

        final PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(passw, salt, iterations);

        final KeyParameter keyParam = (KeyParameter) generator.generateDerivedParameters(256);
        res_key = keyParam.getKey();

        return res_key;
    }

    /**
     * Encodes the SHA-256 digest of data, not data itself: 32 bytes become 44 Base64 characters,
     * and Base64.DEFAULT also ends the text with a line terminator. Any exception gives null.
     */
    public static String toBase64(byte[] data) {
        try {
            byte[] hash = sha256(data);

            return Base64.encodeToString(hash, Base64.DEFAULT);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * d picks the format: null, 0 or 64 give the 32-byte HMAC as 64 hex characters, 6 to 10 give
     * foldAndEncode's code, and any other d or a failed HMAC gives null.
     */
    public static String hmacToString(byte[] key, byte[] data, Integer d) {
        if (key == null) {
            return null;
        }
        String result;

        PCLog.logInfo("Cipher", "=== regular: TLV data: " + HexCodec.toHex(data));

        byte[] hmacMessage = null;

        try {
            hmacMessage = hmacSha256(key, data);
            PCLog.logInfo("Cipher", "=== regular: HMACMessage: " + HexCodec.toHex(hmacMessage));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hmacMessage == null || (d != null && d != 0 && d != 64 && (d < 6 || d > 10))) {
            return null;
        }

        if (d != null && d != 0 && d != 64) {
            result = foldAndEncode(hmacMessage, d);
        } else {
            result = HexCodec.toHex(hmacMessage);
        }

        return result;
    }

    /**
     * Asks for the provider registered as SC; if it is absent or the key is rejected the exception
     * is caught and null is returned, which each caller here checks.
     */
    protected static byte[] hmacSha256(byte[] key, byte[] data) {
        Mac sha256HMAC;
        byte[] result = null;

        try {
            sha256HMAC = Mac.getInstance("HmacSHA256", "SC");
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
            sha256HMAC.init(secretKey);

            result = sha256HMAC.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static byte[] sha256(byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(data);
            return sha.digest();
        } catch (Exception exc) {
            return null;
        }
    }
}
