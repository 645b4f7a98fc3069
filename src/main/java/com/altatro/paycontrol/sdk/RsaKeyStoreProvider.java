/*
 * Encrypts with the public key and decrypts with the private key of a 2048-bit RSA pair in the
 * Android keystore, and generates the pair on first use. Each operation holds the shared
 * CryptoProvider semaphore and runs initialize, which loads the keystore, builds the cipher and
 * makes sure the pair exists. It then runs prepareCipher, which reloads the keystore and binds the
 * right key. Data then streams through an RSA PKCS#1 cipher. The alias "PayControlHWKey" is the
 * same one the AES provider uses, so deleteKey on either provider removes the entry both look up.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

class RsaKeyStoreProvider extends CryptoProvider {
    private static final String tag = "f";
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyPairGenerator keyPairGenerator;
    /**
     * Used only by KeyPairGeneratorSpec.Builder when a new pair is generated.
     */
    private Context context;

    protected RsaKeyStoreProvider(Context context) {
        this.context = context;
    }

    @Override
    protected boolean initialize() {
        // Same short-circuit order as the AES provider: both the cipher and the key check need a
        // loaded keystore.
        return loadKeyStore() && createCipher() && ensureKeyPair();
    }

    private void initPrivateKeyCipher(int mode) throws Exception {
        // This cast sits outside the try, so an entry that is not a PrivateKeyEntry throws out to
        // prepareCipher, which logs it and returns false. A missing alias gives a null entry and
        // likewise ends in false.
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PayControlHWKey", null);
        try {
            // If the key is not an RSAPrivateKey, the error is logged and the key is passed
            // uncast.
            RSAPrivateKey privateKey = (RSAPrivateKey)keyEntry.getPrivateKey();
            this.cipher.init(mode, privateKey);
        } catch (ClassCastException e) {
            PCLog.logErrorWithThrowable(tag, "Cannot cast RSA private key", e);
            this.cipher.init(mode, keyEntry.getPrivateKey());
        }

    }

    private void initPublicKeyCipher(int mode) throws Exception {
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PayControlHWKey", null);
        try {
            // The public key comes from the certificate stored with the private key entry.
            RSAPublicKey publicKey = (RSAPublicKey)keyEntry.getCertificate().getPublicKey();
            this.cipher.init(mode, publicKey);
        } catch (ClassCastException e) {
            PCLog.logErrorWithThrowable(tag, "Cannot cast RSA public key", e);
            this.cipher.init(mode, keyEntry.getCertificate().getPublicKey());
        }
    }

    /**
     * Reloads the keystore before the lookup. Encryption binds the public key and decryption the
     * private key. Any other mode, or any exception, gives false.
     */
    private boolean prepareCipher(int mode) {
        try{
            keyStore.load(null);

            switch(mode) {
                case Cipher.ENCRYPT_MODE:
                    initPublicKeyCipher(mode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initPrivateKeyCipher(mode);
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

        // The semaphore is the static one shared with the AES provider, so only one crypto
        // operation runs at a time.
        lock.acquireUninterruptibly();
        try {
            do {
                if (!initialize()) break;

                if (!prepareCipher(Cipher.DECRYPT_MODE)) break;

                // Decrypted bytes are read one at a time into a list and then copied into an
                // array. Output that decrypts to nothing gives a zero-length array, not null.
                CipherInputStream cipherInputStream =
                        new CipherInputStream(new ByteArrayInputStream(data), cipher);

                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                result = new byte[values.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = values.get(i);
                }
                cipherInputStream.close();
            } while (false);

        } catch (IOException e) {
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

                // Closing the CipherOutputStream runs the cipher's final step. The buffer
                // therefore holds the full ciphertext only after close, which is 256 bytes for a
                // 2048-bit key. PKCS#1 v1.5 limits input to 256 - 11 = 245 bytes.
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(ba, cipher);
                cipherOutputStream.write(data);
                cipherOutputStream.close();
                result = ba.toByteArray();

            } while (false);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            lock.release();
        }

        return result;
    }

    @Override
    protected boolean deleteKey() {
        // After deletion, the next initialize generates a new pair, so data encrypted under the
        // old public key can no longer be decrypted.
        PCLog.logInfo(tag, "deleteInvalidKey");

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

    private boolean createKeyPairGenerator() {
        try {
            // The AndroidKeyStore provider stores the generated pair under the alias set in the
            // spec.
            keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    private boolean createCipher() {
        try {
            // If the AndroidOpenSSL provider is missing, getInstance throws
            // NoSuchProviderException and initialize fails.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean generateKeyPair() {
        if(createKeyPairGenerator()){
            try {
                // Sets the validity of the pair's self-signed certificate to run from now for 30
                // years.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec spec =
                        new KeyPairGeneratorSpec.Builder(context)
                                .setAlias("PayControlHWKey")
                                .setSubject(new X500Principal("CN=PayControl, O=Android Authority"))
                                .setSerialNumber(BigInteger.ONE)
                                .setStartDate(start.getTime())
                                .setEndDate(end.getTime())
                                .setKeySize(2048)
                                .build();


                keyPairGenerator.initialize(spec);
                // The returned pair is discarded; later calls fetch it from the keystore by alias.
                keyPairGenerator.generateKeyPair();

                PCLog.logInfo(tag, "new RSA key has been generated");
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean ensureKeyPair() {
        try {
            // exist becomes false only when generation fails. An existing alias counts as present
            // without checking what kind of entry it holds.
            boolean exist = true;
            if(!keyStore.containsAlias("PayControlHWKey")){
                if(!generateKeyPair()) {
                    exist = false;
                }
            }
            PCLog.logInfo(tag, "getKey::exist = " + exist);
            return exist;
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
