/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key kept in the Android keystore under the
 * alias "PayControlHWKey", and creates that key on first use. Each encrypt or decrypt call holds
 * the shared CryptoProvider semaphore. It then runs initialize, which loads the keystore, builds
 * the cipher and makes sure the key exists, and prepareCipher, which binds the key in the
 * requested mode. Only then does the data go through the cipher. Because the cipher adds no
 * padding, encrypt pads the input through CryptoUtils first and decrypt strips that padding
 * afterwards. Setup failures and block-size or padding errors return null instead of throwing.
 */
package com.altatro.paycontrol.sdk;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

class AesKeyStoreProvider extends CryptoProvider {
    private static final String tag = "d";
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    protected AesKeyStoreProvider() {
    }

    @Override
    protected boolean initialize() {
        // The order matters because the cipher and the key both need a loaded keystore. The &&
        // short-circuits, so a failed step skips the later ones. Each call replaces the keyStore
        // and cipher fields with new instances.
        return loadKeyStore() && createCipher() && ensureKey();
    }

    /**
     * Fetches the key under the alias with no password and binds the cipher to it in the given
     * mode. If the stored key is not a SecretKey, the cast fails, the error is logged and the key
     * is passed to init uncast.
     */
    private void initSecretKeyCipher(int mode) throws Exception {
        try {
            SecretKey secretKey = (SecretKey)this.keyStore.getKey("PayControlHWKey", null);
            this.cipher.init(mode, secretKey);
        } catch (ClassCastException e) {
            PCLog.logErrorWithThrowable(tag, "Cannot cast key", e);
            this.cipher.init(mode, this.keyStore.getKey("PayControlHWKey", null));
        }
    }

    /**
     * Same steps as initSecretKeyCipher; prepareCipher calls this one for ENCRYPT_MODE.
     */
    private void reinitSecretKeyCipher(int mode) throws Exception {
        try {
            SecretKey secretKey = (SecretKey)this.keyStore.getKey("PayControlHWKey", null);
            this.cipher.init(mode, secretKey);
        } catch (ClassCastException e) {
            PCLog.logErrorWithThrowable(tag, "Cannot cast key", e);
            this.cipher.init(mode, this.keyStore.getKey("PayControlHWKey", null));
        }
    }

    /**
     * Reloads the keystore before fetching the key. Only ENCRYPT_MODE and DECRYPT_MODE are
     * accepted; any other mode returns false. Any exception from loading, lookup or init is logged
     * and gives false.
     */
    private boolean prepareCipher(int mode) {
        try{
            keyStore.load(null);

            switch(mode) {
                case Cipher.ENCRYPT_MODE:
                    reinitSecretKeyCipher(mode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initSecretKeyCipher(mode);
                    break;
                default:
                    return false;
            }
            return true;
        } catch(Exception ke) {
            PCLog.logErrorWithThrowable(tag, "Caught exception while initializing cipher", ke);
        }
        return false;
    }

    @Override
    protected byte[] decrypt(byte[] data) {
        // if caller passes null, we pass back null; it helps us to decrypt only once
        if(null==data)
            return data;

        byte[] result = null;

        // lock is static in CryptoProvider, so one permit serializes operations across every
        // provider instance, the RSA one included. The finally block returns the permit on every
        // path.
        lock.acquireUninterruptibly();

        try {
            // The do/while(false) lets each failed step break to the single release and return
            // null.
            do {
                if (!initialize()) break;

                if (!prepareCipher(Cipher.DECRYPT_MODE)) break;

                // With NoPadding, an input that is not a multiple of the 16-byte AES block throws
                // IllegalBlockSizeException, which is caught below and leaves result null.
                result = cipher.doFinal(data);

                result = CryptoUtils.removePadding(result);
            } while (false);

        } catch (IllegalBlockSizeException | BadPaddingException e) {
          e.printStackTrace();
        } finally {
            lock.release();
        }

        return result;
    }

    @Override
    protected byte[] encrypt(byte[] data) {
        // if caller passes null, we pass back null; it helps us to encrypt only once
        if(null==data)
            return data;

        byte[] result = null;

        lock.acquireUninterruptibly();

        try {
            do {
                if (!initialize()) break;

                if (!prepareCipher(Cipher.ENCRYPT_MODE)) break;

                // The block size passed is 256/8 = 32 bytes. Any multiple of 32 is also a multiple
                // of the 16-byte AES block that the NoPadding cipher requires.
                byte[] padded = CryptoUtils.padToBlock(data, 256/8);

                result = cipher.doFinal(padded);

            } while (false);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }

        return result;
    }

    @Override
    protected boolean deleteKey() {
        // Loads the keystore, then removes the alias. It returns false if either step fails. Once
        // the key is gone, the next initialize creates a new key, so data encrypted before cannot
        // be decrypted.
        if (loadKeyStore()) {
            try {
                keyStore.deleteEntry("PayControlHWKey");
                return true;
            } catch (KeyStoreException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        else
            return false;
    }

    private boolean createKeyGenerator() {
        try {
            // Using the AndroidKeyStore provider makes the generated key land in the keystore
            // under the alias named in the spec.
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch ( NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    private boolean createCipher() {
        try {
            // The mode and padding here must match the ones the key is generated with below;
            // otherwise the keystore rejects the key at init.
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean generateKey() {
        if(createKeyGenerator()){
            try {

                // The Android keystore requires randomized encryption by default. ECB takes no IV,
                // so without setRandomizedEncryptionRequired(false) encryption with this key would
                // be refused.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("PayControlHWKey",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

                keyGenerator.init(builder.build());
                // The returned key is discarded; prepareCipher later fetches it from the keystore
                // by alias.
                keyGenerator.generateKey();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean ensureKey() {
        try {
            // A key is generated only when the alias is missing, so one key is reused across calls
            // and app restarts.
            if(!keyStore.containsAlias("PayControlHWKey")){
                if(!generateKey())
                    return false;
            }
            return true;
        } catch( KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean loadKeyStore(){
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
