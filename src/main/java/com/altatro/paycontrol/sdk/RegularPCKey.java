/*
 * Software PCKey that keeps secret bytes in HandleCache under handles from calculateHandle, called
 * with 1, 2 and 3 for the HMAC, auth and ECDSA keys. Export methods read cached bytes and seal
 * them with CryptoUtils.encryptWithPassword, using the user id bytes as salt; import methods open
 * such blobs and cache the bytes under fresh handles. generateKeyPair creates a P-256 pair, proves
 * it with a sign-and-verify round and caches the PKCS#8 private key, leaving its encrypted form to
 * exportECDSAKey.
 */
package com.altatro.paycontrol.sdk;

import android.os.Build;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.spongycastle.jce.provider.BouncyCastleProvider;

class RegularPCKey extends PCKey {

    /**
     * Used only for Signature instances below API 19.
     */
    private static final BouncyCastleProvider provider = new BouncyCastleProvider();

    public RegularPCKey() {}

    /**
     * Clearing both the public key and the encrypted private key means generateKeyPair's
     * existing-pair check (24) no longer blocks a new pair.
     */
    @Override
    public int clearKeyPair() {
        this.setEncryptedPrivateKey(null);
        this.setPublicKey(null);

        HandleCache.removeHandle(this.getHandle_ecdsa());
        this.setHandle_ecdsa(0);

        return 0;
    }

    /**
     * Returns 22 for a zero handle, 1 if sealing fails, else 0; the field is set even to null,
     * replacing any earlier blob. An empty user id gives an empty salt, which encryptWithPassword
     * rejects.
     */
    @Override
    protected int exportECDSAKey(String password) {

        PCLog.logInfo("PCKey", "   --- exportECDSAKey");

        if (this.getHandle_ecdsa() == 0) {
            PCLog.logError("PCKey", "   handle invalid");
            return 22;
        }

        byte[] data = HandleCache.getData(this.getHandle_ecdsa());
        byte[] result = CryptoUtils.encryptWithPassword(password, this.getUserId().getBytes(), data);

        if (result != null) {
            PCLog.logInfo("PCKey", "   ECDSA key value encrypted, result has " + result.length + " bytes");
        }
        this.setEncryptedPrivateKey(result);
        return (result == null) ? 1 : 0;
    }

    /**
     * importEncryptedKeys gives the first half of the opened blob to the HMAC handle and the
     * second to the auth handle, so the joined data must keep that order and equal lengths; two
     * 32-byte keys need no padding and seal to 96 bytes.
     */
    @Override
    protected int exportKeys(String password) {

        long handleHmac = this.getHandle_hmac();
        if (handleHmac == 0) return 1;
        byte[] data = HandleCache.concatData(this.getHandle_hmac(), this.getHandle_auth());
        byte[] encryptedKeyValue = CryptoUtils.encryptWithPassword(password, this.getUserId().getBytes(), data);
        this.setEncryptedKeyValue(encryptedKeyValue);
        return (encryptedKeyValue == null) ? 1 : 0;
    }

    /**
     * HandleCache receives the key while its handles are still set; once they are zeroed,
     * generateHMAC and generateSignature return null for them.
     */
    @Override
    public int freeHandle() {
        HandleCache.removeKeyHandles(this);

        this.setHandle_hmac(0);
        this.setHandle_auth(0);
        this.setHandle_ecdsa(0);

        return 0;
    }

    /**
     * d reaches hmacToString boxed, never null: 0 or 64 give hex, 6 to 10 a folded code, other
     * values null.
     */
    @Override
    protected String generateHMAC(long keyHandle, byte[] data, int d) {

        if (keyHandle == 0) {
            return null;
        }

        String result;
        byte[] key = HandleCache.getData(keyHandle);
        result = CryptoUtils.hmacToString(key, data, d);

        return result;
    }


    // ECDSA
    @Override
    public int generateKeyPair() {

        // Guards run in order: existing public and encrypted private key 24, incomplete key 20,
        // invalid handle 23; a failed self-check gives 25 and any exception 10. The public key and
        // ECDSA handle are set only after the self-check passes.
        try {
            PCLog.logInfo("PCKey", "   --- Regular key, keypair generation");

            if (this.getPublicKey() != null && this.getEncryptedPrivateKey() != null){
                PCLog.logError("PayControl-SDK", "    keypair exists, return with error");
                return 24;
            }

            if (this.isCompleted() != 0) {
                PCLog.logError("PayControl-SDK", "    key not completed, return with error");
                return 20;
            }

            if (!this.hasValidHandle()) {
                PCLog.logError("PayControl-SDK", "    handle not valid, return with error");
                return 23;
            }

            PCLog.logInfo("PCKey", "   building ECGenParameterSpec with " + "prime256v1");
            ECGenParameterSpec ecGenParamSpec = new ECGenParameterSpec("prime256v1");

            PCLog.logInfo("PCKey", "   get KeyPairGenerator instance");
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "SC");

            PCLog.logInfo("PCKey", "   initialize");
            g.initialize(ecGenParamSpec, new SecureRandom());

            PCLog.logInfo("PCKey", "   generate");
            KeyPair pair = g.genKeyPair();

            PCLog.logInfo("PCKey", "   extracting values");
            PublicKey publicKey = pair.getPublic();
            PrivateKey privateKey = pair.getPrivate();

            PCLog.logInfo("PCKey", String.format("   public key is %s", HexCodec.toHex(publicKey.getEncoded())));
            // This PKCS#8 encoding is what gets cached and what generateSignature decodes from
            // HandleCache.
            PKCS8EncodedKeySpec keysSpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());

            if (signCheck(keysSpec.getEncoded(), publicKey.getEncoded()) != 0) {
                PCLog.logError("PCKey", "signCheck failed. generateKeyPair() canceled");
                return 25;
            }

            this.setPublicKey(publicKey.getEncoded());

            this.setHandle_ecdsa(calculateHandle((byte) 3));
            HandleCache.putData(this.getHandle_ecdsa(), keysSpec.getEncoded());

            PCLog.logInfo("PCKey", "   handles calculation done");

            PCLog.logInfo("PCKey", "   done");

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 10;
        }
    }

    /**
     * Rebuilds the private key from the cached PKCS#8 bytes, signs data with SHA-256 ECDSA and
     * hex-encodes the DER signature; a zero handle or any failure gives null.
     */
    @Override
    protected String generateSignature(long ecdsaHandle, byte[] data) {

        PCLog.logInfo("PCKey", "   --- generateSignature");

        if (ecdsaHandle == 0) {
            PCLog.logError("PCKey", "       handle is invalid, return null");
            return null;
        }

        try {
            Signature sig;
            String algo = "SHA256withECDSA";

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                sig = Signature.getInstance(algo, provider);
            } else {
                sig = sig = Signature.getInstance(algo);
            }

            PCLog.logInfo("PCKey", "       Signer created for algo " + algo);

            KeyFactory keyFactory = KeyFactory.getInstance("ECDSA");
            PCLog.logInfo("PCKey", "       Factory created for algo ECDSA");

            PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(HandleCache.getData(ecdsaHandle));
            PrivateKey privateKey = keyFactory.generatePrivate(ks);
            PCLog.logInfo("PCKey", "       PrivateKey imported");

            sig.initSign(privateKey);
            sig.update(data);

            PCLog.logInfo("PCKey", "       Data to sign: " + HexCodec.toHex(data));

            byte[] signature = sig.sign();

            String res = HexCodec.toHex(signature);

            PCLog.logInfo("PCKey", "       Signature generated " + res);
            PCLog.logInfo("PCKey", "       PublicKey to verify: " + HexCodec.toHex(getPublicKey()));

            return res;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A wrong password, a different user id or a blob under 64 bytes makes decryption return null,
     * reported as 8; a new ECDSA handle is created only on success.
     */
    @Override
    protected int importEncryptedECDSAKey(byte[] pk, String password) {
        byte[] encrypted_data = CryptoUtils.decryptWithPassword(password, this.getUserId().getBytes(), pk);

        if (encrypted_data != null) {
            this.setHandle_ecdsa(calculateHandle((byte) 3));
            HandleCache.putData(this.getHandle_ecdsa(), encrypted_data);
        }
        return (encrypted_data == null) ? 8 : 0;
    }

    /**
     * The opened bytes have even length (see removePadding), so the split gives equal halves: 64
     * bytes yield two 32-byte keys.
     */
    @Override
    protected int importEncryptedKeys(byte[] data, String password) {
        byte[] encrypted_data = CryptoUtils.decryptWithPassword(password, this.getUserId().getBytes(), data);

        if (encrypted_data != null) {
            this.setHandle_hmac(calculateHandle((byte) 1));
            HandleCache.putData(this.getHandle_hmac(), Arrays.copyOfRange(encrypted_data, 0, encrypted_data.length / 2));
            this.setHandle_auth(calculateHandle((byte) 2));
            HandleCache.putData(this.getHandle_auth(), Arrays.copyOfRange(encrypted_data, encrypted_data.length / 2, encrypted_data.length));
        }

        return (encrypted_data == null) ? 8 : 0;
    }

    /**
     * Same split without decryption; odd input such as 65 bytes gives 32 to HMAC and 33 to auth.
     * Only null returns 1.
     */
    @Override
    protected int importRawKeys(byte[] data) {

        if (data == null) {
            return 1;
        }
        this.setHandle_hmac(calculateHandle((byte) 1));
        HandleCache.putData(this.getHandle_hmac(), Arrays.copyOfRange(data, 0, data.length / 2));
        this.setHandle_auth(calculateHandle((byte) 2));
        HandleCache.putData(this.getHandle_auth(), Arrays.copyOfRange(data, data.length / 2, data.length));

        return 0;
    }

    /**
     * Signs a fixed 32-character ASCII message with the private key and verifies it with a fresh
     * Signature and the X.509-decoded public key, proving the two encodings pair up before they
     * are kept. Returns 0 on success, 10 on a failed verify or any exception.
     */
    private int signCheck(byte[] privateKey, byte[] publicKey) {

        try {
            Signature sig;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                sig = Signature.getInstance("SHA256withECDSA", provider);
            } else {
                sig = Signature.getInstance("SHA256withECDSA");
            }

            PrivateKey privKey = KeyFactory.getInstance("ECDSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            sig.initSign(privKey);
            sig.update("12345678901234567890123456789012".getBytes());
            byte[] signature = sig.sign();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                sig = Signature.getInstance("SHA256withECDSA", provider);
            } else {
                sig = Signature.getInstance("SHA256withECDSA");
            }

            PublicKey pubKey = KeyFactory.getInstance("ECDSA").generatePublic(new X509EncodedKeySpec(publicKey));
            sig.initVerify(pubKey);
            sig.update("12345678901234567890123456789012".getBytes());

            if (!sig.verify(signature)) {
                PCLog.logError("PCKey", "signCheck failed, verify result is negative");
                return 10;
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            PCLog.logError("PCKey", "Exception catched while signCheck");
            return 10;
        }
    }
}
