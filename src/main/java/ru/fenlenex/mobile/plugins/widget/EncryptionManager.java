/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key tied to KEY_ALIAS in the Android
 * KeyStore. From API 23 the AES key itself lives in the keystore. Below that, the keystore holds
 * an RSA pair whose public key wraps a random 16-byte AES key, stored Base64-encoded in the
 * preferences file that Cache also uses. getInstance makes sure a key exists on every call, and
 * encrypt and decrypt fetch the key for the running API level each time. The output is Base64 of a
 * length-prefixed IV followed by the ciphertext.
 */
package ru.fenlenex.mobile.plugins.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/** Класс для шифрования данных с помощью ключей из Android KeyStore */
final class EncryptionManager {
    private final static String KEY_ALIAS = "RSHB_KEY_STORE";
    private static final String AES_KEY_NAME = "AES";

    /** Режим шифрования данных */
    private static final String RSA_MODE =  "RSA/ECB/PKCS1Padding";
    private static final String RSA_CN = "widget.example";

    /** Режим шифрования данных */
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";

    /** Экземпляр хранилища настроек */
    private SharedPreferences preferences;

    /** Класс, который используется для создания 'ключа' в Android KeyStore на API 18+
     * представляет собой дополнительные параметры, которые будут связаны с 'ключом'
     * при создании закрытого / открытого ключа в Android KeyStore через KeyPairGenerator. */
    private KeyPairGeneratorSpec.Builder keyPairBuilder;

    /** Единственный экземпляр */
    private static EncryptionManager instance;

    /** Получение (синглтон) экземпляра класса для шифрования данных */
    static EncryptionManager getInstance(Context context) throws Exception {
        if(instance == null)
            instance = new EncryptionManager(context);
        instance.checkAes();
        return instance;
    }

    private KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    private EncryptionManager(Context context) throws Exception {
        preferences = context.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE);

        keyPairBuilder = new KeyPairGeneratorSpec.Builder(context);
    }

    /** Проверка на наличие ключа шифрования в хранилище */
    private void checkAes() throws Exception {
        // On older APIs a missing wrapped key forces generation; otherwise, on any API, a missing
        // alias does. So before API 23 the key is also regenerated when the wrapped key is present
        // but the RSA pair is gone.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !preferences.contains(AES_KEY_NAME)) {
            generateAesKey();
        } else if(!getKeyStore().containsAlias(KEY_ALIAS)) {
            generateAesKey();
        }
    }

    /** Формирование ключа шифрования */
    private void generateRsaKey() throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        // The certificate is valid for ten years from the moment of generation.
        end.add(Calendar.YEAR, 10);

        // Reuses the builder created in the constructor for each generation. setEncryptionRequired
        // asks the keystore to keep this entry encrypted at rest.
        KeyPairGeneratorSpec spec = keyPairBuilder
                .setAlias(KEY_ALIAS)
                .setSubject(new X500Principal("CN=" + RSA_CN + ", O=Android Authority"))
                .setSerialNumber(new BigInteger(1024, new Random()))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setEncryptionRequired()
                .build();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    /** Выполнение шифрования ключа шифрования с помощью Android KeyStore */
    private byte [] doRsaEncrypt(byte[] decrypted)  {
        try {
            // Encrypts with the public key from the stored certificate, so only the keystore's
            // private key can recover the result.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeyStore().getEntry(KEY_ALIAS, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            Cipher cipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(decrypted);
            cipherOutputStream.close();

            return outputStream.toByteArray();
        } catch (Exception e) {
            // Any failure is logged, and null is returned.
            Log.e("EXCEPTION " + e.getMessage(), "in doRsaEncrypt");
            return null;
        }
    }

    /** Выполнение дешифрования ключа шифрования с помощью Android KeyStore */
    private byte[] doRsaDecrypt(final byte[] encrypted) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeyStore().getEntry(KEY_ALIAS, null);
        RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
        Cipher cipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Decryption happens as the stream is read. Bytes are collected one at a time and then
        // copied into an array, and failures propagate to the caller.
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted), cipher);

        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        return bytes;
    }

    /** Формирование ключа шифрования для API меньше 23 */
    private String generateSecretKeyPreM() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // Deletes the old wrapped key and keystore entry first, so the new RSA pair and the new
        // AES key belong together. Values encrypted under the old key can no longer be decrypted,
        // and decrypt then returns null for them.
        resetKeys();

        generateRsaKey();

        // 16 random bytes form a 128-bit AES key.
        byte[] buffer = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(buffer);

        // The raw key bytes are stored only in wrapped form. The Base64 string is returned
        // directly, so the caller does not depend on the asynchronous apply having finished.
        String secretKeyString = Base64.encodeToString(doRsaEncrypt(buffer), Base64.DEFAULT);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AES_KEY_NAME, secretKeyString);
        editor.apply();

        return secretKeyString;
    }

    /** Формирование ключа шифрования */
    private void generateAesKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // Keystore-generated AES keys and KeyGenParameterSpec need API 23.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            generateSecretKeyPostM();
        else
            generateSecretKeyPreM();
    }

    /** Формирование ключа шифрования для API 23+ */
    private void generateSecretKeyPostM() throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        // The key may be used only with CBC and PKCS7 padding, matching AES_MODE; the keystore
        // refuses a cipher set up in another way.
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());

        keyGenerator.generateKey();
    }

    /** Получение ключа шифрования для API 23+ */
    private SecretKey getSecretKeyPostM() throws Exception {
        // The entry is read as a secret-key entry; this path runs only on API 23 and above, where
        // the alias holds an AES key.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)getKeyStore().getEntry(KEY_ALIAS, null);
        SecretKey aesKey = secretKeyEntry.getSecretKey();

        if(aesKey == null) {
            generateSecretKeyPostM();
            aesKey = secretKeyEntry.getSecretKey();
        }

        return aesKey;
    }

    /** Получение ключа шифрования для API меньше 23 */
    private SecretKeySpec getSecretKeyPreM() throws Exception {
        KeyStore keyStore = getKeyStore();
        String secretKeyString = preferences.getString(AES_KEY_NAME, null);

        // A new wrapped key is made when either half is missing, since the stored key can be
        // unwrapped only with its matching RSA pair.
        if(secretKeyString == null || !keyStore.containsAlias(KEY_ALIAS))
            secretKeyString = generateSecretKeyPreM();

        byte[] encryptedKey = Base64.decode(secretKeyString, Base64.DEFAULT);
        byte[] secretKey = doRsaDecrypt(encryptedKey);

        return new SecretKeySpec(secretKey, AES_MODE);
    }

    /** Удаление данных ключа шифрования и RSA */
    void resetKeys() {
        removeAES();
        removeRSA();
    }

    /** Шифрование данных */
    String encrypt(String cleartext) {
        try {
            // Text becomes bytes in the platform default charset, and decrypt turns the bytes back
            // with the same default.
            byte[] bytesToEncrypt = cleartext.getBytes();
            byte[] encryptedBytes;

            Cipher cipher = Cipher.getInstance(AES_MODE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SecretKey secretKey = getSecretKeyPostM();
                // No IV is passed here, so the cipher creates a random one, which is read back
                // just below.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } else {
                SecretKeySpec secretKeySpec = getSecretKeyPreM();
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            }
            byte[] iv = cipher.getIV();

            encryptedBytes = cipher.doFinal(bytesToEncrypt);

            // The layout is a 4-byte big-endian IV length, the IV, then the ciphertext. Example: a
            // 16-byte IV and 5 bytes of text padded to one 16-byte block give 4 + 16 + 16 = 36
            // bytes before Base64.
            int size = 4 + iv.length + encryptedBytes.length;
            ByteBuffer byteBuffer = ByteBuffer.allocate(size);

            byteBuffer.putInt(iv.length);
            byteBuffer.put(iv);
            byteBuffer.put(encryptedBytes);

            return Base64.encodeToString(byteBuffer.array(), Base64.DEFAULT);
        } catch(Exception e) {
            // Any failure, including a null cleartext, is logged, and null is returned.
            Log.e("EXCEPTION " + e.getMessage(), "in encrypt");
            return null;
        }
    }

    /** Дешифрование данных */
    String decrypt(String cypherString) {
        try {
            byte[] cypherBytes = Base64.decode(cypherString, Base64.DEFAULT);

            ByteBuffer byteBuffer = ByteBuffer.wrap(cypherBytes);

            // Reads the layout written by encrypt: the first four bytes give the IV length, and
            // everything after the IV is ciphertext.
            int ivLength = byteBuffer.getInt();
            byte[] iv = new byte[ivLength];
            byteBuffer.get(iv);

            byte[] encryptedBytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(encryptedBytes);

            Cipher cipher = Cipher.getInstance(AES_MODE);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SecretKey secretKey = getSecretKeyPostM();
                // CBC needs the IV used for encryption, so it is passed in explicitly here.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            } else {
                SecretKeySpec secretKeySpec = getSecretKeyPreM();
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            }

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes);
        } catch(Exception e) {
            // A wrong key, bad Base64 or damaged data all end here with null, which Cache.load
            // passes on.
            Log.e("EXCEPTION " + e.getMessage(), "in decrypt");
            return null;
        }
    }

    /** Удаление зашифрованного ключа AES из настроек */
    private void removeAES() {
        // Removes only the wrapped key; removeRSA removes the keystore entry.
        preferences.edit().remove(AES_KEY_NAME).apply();
    }

    /** Удаление ключа из Android KeyStore */
    private void removeRSA() {
        try {
            // On API 23 and above the same alias holds the AES key, so this deletes that key too.
            // Failures are only printed.
            getKeyStore().deleteEntry(KEY_ALIAS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
