/*
 * Stores a PIN or a confirmation code encrypted with an AES/CBC key kept in the Android keystore,
 * and hands it back only after a fingerprint scan. execute routes each JavaScript action to a
 * handler, and the save and read handlers fill shared static state: cipher mode, key alias,
 * preference key and pending plaintext. They then run prepare and initCipher and show a dialog
 * fragment holding a CryptoObject that wraps the cipher. The fragment reports back through the
 * static onAuthenticated or onError, which read that same state, so a new request overwrites the
 * state of any request still waiting for a scan. Ciphertexts and IVs are stored in Base64 in
 * private shared preferences. Key aliases carry a salt also stored there, so replacing the salt
 * retires keys that fingerprint changes have invalidated.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintPlugin extends CordovaPlugin {

    /**
     * Dialog texts and button style come from the request JSON in initParams, and clear resets
     * them to these defaults before each request.
     */
    static String mDialogTitle;
    static String mDialogMessage;
    static String mDialogHint;
    static Boolean mButtonTextAllCaps = true;
    static String mLangCode = "ru";
    /**
     * Set in initialize from the application context.
     */
    static String packageName;

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS_SALT = "alias_salt";
    /**
     * Resolves to AES/CBC/PKCS7Padding. It must match the block mode and padding given to
     * KeyGenParameterSpec in generateNewKey, or Cipher.init rejects the key.
     */
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static final String TAG = "FingerprintPlugin";
    /**
     * Name of the private preferences file that holds the alias salt, the IVs and the Base64
     * ciphertexts.
     */
    private static final String PREFERENCES_NAME = "16718f0a-0797-4e33-bda7-af0072e7be55";
    /**
     * The real keystore alias is this base plus aliasSalt, for example PIN_ALIAS followed by the
     * current salt.
     */
    private static final String PIN_ALIAS = "key_for_pin";
    private static final String CODE_ALIAS = "key_for_code";
    /**
     * Used both as the JSON field name read by initParams and as the preference key under which
     * the ciphertext is stored.
     */
    private static final String PIN = "pin";
    private static final String CODE = "code";
    private static final int PERMISSIONS_REQUEST_FINGERPRINT = 346437;

    /**
     * Static, and replaced on every execute call, so results from the dialog always go to the most
     * recent request.
     */
    private static CallbackContext callbackContext;

    private static KeyStore mKeyStore;
    private static KeyGenerator mKeyGenerator;
    private static SharedPreferences mSharedPreferences;
    private FingerprintManager mFingerprintManager;
    private KeyguardManager mKeyguardManager;
    private FingerprintAuthenticationDialogFragment mFragment;

    /**
     * Together with aliasSalt it names the key, and initCipher also derives the IV preference key
     * from it.
     */
    private static String mKeyAlias;
    /**
     * Preference key (PIN or CODE) that encode writes the ciphertext to and decode reads it from.
     */
    private static String mKindCode;
    /**
     * Plaintext waiting to be encrypted after the scan; onAuthenticated clears it after
     * encrypting.
     */
    private static String mPIN;

    /**
     * Millisecond count saved by generateAliasSalt. Until one is generated, loadAliasSalt leaves
     * it as the empty default.
     */
    private static String aliasSalt;

    /**
     * Holds Cipher.ENCRYPT_MODE or DECRYPT_MODE and selects the branch in both initCipher and
     * onAuthenticated. Its initial value 0 matches neither branch.
     */
    private static int mCipherMode;
    private static Cipher mCipher;
    private static byte[] mCipherIV;
    /**
     * Preference key for the IV: "aes_iv" for the PIN key and "aes_iv_key_for_code" for the code
     * key, as built in initCipher.
     */
    private static String aes_iv_key;

    /**
     * Errors reach JavaScript as these constant names, via name().
     */
    private enum PluginError {
        ERROR_NOT_AVAILABLE,
        ERROR_PASSCODE_NOT_SET,
        ERROR_NOT_ENROLLED,
        ERROR_FINGERPRINT_PERMISSION_DENIED,
        ERROR_LOCKOUT,
        ERROR_SECURITY,
        ERROR_CHANGED_FINGERPRINTS,
        CANCELLED;
    }

    private static final String DIALOG_FRAGMENT_TAG = "myFragment";

    private static void loadAliasSalt() {
        aliasSalt = mSharedPreferences.getString(ALIAS_SALT, "");
    }

    private static void saveAliasSalt(String value) {
        aliasSalt = value;
        mSharedPreferences.edit().putString(ALIAS_SALT, aliasSalt).apply();
    }

    /**
     * The old entry is deleted while aliasSalt still holds the old salt, because the entry name is
     * built from it; after the salt changes, that entry could no longer be addressed. Only the
     * current mKeyAlias gets a new key here. The other alias gets one later from getKey, because
     * its name with the new salt is missing from the keystore.
     */
    private static void generateAliasSalt() {
        removePermanentlyInvalidatedKey();
        saveAliasSalt(Long.toString((new Date()).getTime()));
        generateNewKey();
    }

    /**
     * Loads preferences and the salt before any action can run. The fingerprint and keyguard
     * managers are only obtained on API 23 and above and stay null otherwise.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        packageName = cordova.getActivity().getApplicationContext().getPackageName();
        mSharedPreferences = cordova.getActivity().getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        loadAliasSalt();
        if (isHigherAndroid6()) {
            mFingerprintManager = cordova.getActivity().getSystemService(FingerprintManager.class);
            mKeyguardManager = cordova.getActivity().getSystemService(KeyguardManager.class);
        }
    }

    private boolean isHigherAndroid6() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The boolean only says whether the action was recognised; results arrive later through the
     * stored callback. For an unknown action the error is sent and false is returned.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;

        if ("isAvailable".equals(action)) {
            isAvailable();
        } else if ("savePIN".equals(action)) {
            savePIN(args.getJSONObject(0));
        } else if ("deletePIN".equals(action)) {
            deletePIN();
        } else if ("checkFingerprint".equals(action)) {
            checkFingerprint(args.getJSONObject(0));
        } else if ("close".equals(action)) {
            close();
        } else if ("saveConfirmFingerprintCode".equals(action)) {
            saveConfirmFingerprintCode(args.getJSONObject(0));
        } else if ("getConfirmFingerprintCode".equals(action)) {
            getConfirmFingerprintCode(args.getJSONObject(0));
        } else if ("deleteConfirmFingerprintCode".equals(action)) {
            deleteConfirmFingerprintCode();
        } else {
            callbackContext.error("Not supported action");
            return false;
        }
        return true;
    }

    /**
     * Проверяет корректность окружения: версию SDK, наличие разрешения
     */
    private void isAvailable() {
        // On API 23+ a missing USE_FINGERPRINT permission triggers an asynchronous request, and
        // the answer continues in onRequestPermissionResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callbackContext.error(PluginError.ERROR_NOT_AVAILABLE.name());
        } else {
            // Check prerequisites like permissions
            if (!cordova.hasPermission(Manifest.permission.USE_FINGERPRINT)) {
                cordova.requestPermission(this, PERMISSIONS_REQUEST_FINGERPRINT, Manifest.permission.USE_FINGERPRINT);
            } else {
                sendAvailabilityResult();
            }
        }
    }

    /**
     * Ignores request codes other than its own. A grant runs the same checks as when the
     * permission was already held; an empty or denied result reports
     * ERROR_FINGERPRINT_PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_FINGERPRINT) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendAvailabilityResult();
            } else {
                callbackContext.error(PluginError.ERROR_FINGERPRINT_PERMISSION_DENIED.name());
            }
        }
    }

    /**
     * The checks run in a fixed order and the first failure picks the error: no hardware, then no
     * secure lock screen, then no enrolled fingers, then an invalidated key. The last check may
     * create a new salt and key as a side effect.
     */
    private void sendAvailabilityResult() {
        if (!mFingerprintManager.isHardwareDetected()) {
            callbackContext.error(PluginError.ERROR_NOT_AVAILABLE.name());
        } else if (!mKeyguardManager.isKeyguardSecure()) {
            callbackContext.error(PluginError.ERROR_PASSCODE_NOT_SET.name());
        } else if (!mFingerprintManager.hasEnrolledFingerprints()) {
            callbackContext.error(PluginError.ERROR_NOT_ENROLLED.name());
        } else if(hasChangedFingerPrints()){
            callbackContext.error(PluginError.ERROR_CHANGED_FINGERPRINTS.name());
        } else {
            callbackContext.success();
        }
    }

    /**
     * Tries to initialise the PIN key's cipher in whatever mode mCipherMode holds, and sets
     * mKeyAlias to PIN_ALIAS along the way. KeyPermanentlyInvalidatedException can come from
     * Cipher.init, or from initCipher(true) on an unrecoverable key. Either way the answer is true
     * and a fresh salt and key replace the old ones, so the next check passes. Any other failure
     * is only printed and counts as unchanged.
     */
    private Boolean hasChangedFingerPrints(){
        Boolean changed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mKeyAlias = PIN_ALIAS;
                if (prepare()) {
                    initCipher(true);
                }
            } catch (KeyPermanentlyInvalidatedException e) {
                changed = true;
                generateAliasSalt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return changed;
    }

    /**
     * Encrypt flow: prepare must succeed before initCipher, because initCipher uses the keystore,
     * cipher and key it sets up, and the && stops at the first failure. The encryption itself
     * happens in onAuthenticated after the scan.
     */
    private void savePIN(JSONObject jsonObject) {
        try {
            initParams(jsonObject);
            if (isFingerprintAuthAvailable()) {
                mCipherMode = Cipher.ENCRYPT_MODE;
                mKeyAlias = PIN_ALIAS;
                mKindCode = PIN;
                if (prepare() && initCipher())
                    showFingerprintDialog();
                else
                    callbackContext.error(PluginError.ERROR_SECURITY.name());
            } else {
                callbackContext.error(PluginError.ERROR_NOT_AVAILABLE.name());
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.e(TAG, "savePIN", e);
            // Recovery for an invalidated key: the entry is deleted and a key is generated under
            // the same alias and salt, and the cipher is initialised once more. A second failure
            // reports ERROR_SECURITY.
            try {
                mKeyStore.deleteEntry(mKeyAlias + aliasSalt);
                generateNewKey();
                if (initCipher()) {
                    showFingerprintDialog();
                } else {
                    callbackContext.error(PluginError.ERROR_SECURITY.name());
                }
            } catch (KeyStoreException e1) {
                Log.e(TAG, "savePIN", e);
                callbackContext.error(PluginError.ERROR_SECURITY.name());
            } catch (InvalidKeyException e1) {
                Log.e(TAG, "savePIN", e);
                callbackContext.error(PluginError.ERROR_SECURITY.name());
            }
        } catch (Exception e) {
            Log.e(TAG, "savePIN", e);
            callbackContext.error(PluginError.ERROR_SECURITY.name());
        }
    }

    /**
     * Removes only the ciphertext; the key and the stored IV remain. No callback is sent.
     */
    private void deletePIN() {
        mSharedPreferences.edit().remove(PIN).apply();
    }

    private void deleteConfirmFingerprintCode() {
        mSharedPreferences.edit().remove(CODE).apply();
    }

    /**
     * Decrypt flow for the PIN. initCipher(true) needs the IV saved by an earlier encryption, and
     * it throws instead of replacing the salt when the key can't be recovered. When fingerprint
     * use is unavailable, sendAvailabilityResult reports the specific reason instead of a generic
     * ERROR_NOT_AVAILABLE.
     */
    private void checkFingerprint(JSONObject jsonObject) {
        try {
            initParams(jsonObject);
            if (isFingerprintAuthAvailable()) {
                mCipherMode = Cipher.DECRYPT_MODE;
                mKeyAlias = PIN_ALIAS;
                mKindCode = PIN;
                if (prepare() && initCipher(true))
                    showFingerprintDialog();
                else
                    callbackContext.error(PluginError.ERROR_SECURITY.name());
            } else {
                sendAvailabilityResult();
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.e(TAG, "checkFingerprint", e);
            // A key is generated under the unchanged alias name before ERROR_CHANGED_FINGERPRINTS
            // is reported.
            generateNewKey();
            callbackContext.error(PluginError.ERROR_CHANGED_FINGERPRINTS.name());
        } catch (Exception e) {
            Log.e(TAG, "checkFingerprint", e);
            callbackContext.error(PluginError.ERROR_SECURITY.name());
        }
    }

    /**
     * Same flow as savePIN, but with the code key, the CODE preference key and the
     * "aes_iv_key_for_code" IV key.
     */
    private void saveConfirmFingerprintCode(JSONObject jsonObject) {
        try {
            initParams(jsonObject);
            if (isFingerprintAuthAvailable()) {
                mCipherMode = Cipher.ENCRYPT_MODE;
                mKeyAlias = CODE_ALIAS;
                mKindCode = CODE;
                if (prepare() && initCipher())
                    showFingerprintDialog();
                else
                    callbackContext.error(PluginError.ERROR_SECURITY.name());
            } else {
                callbackContext.error(PluginError.ERROR_NOT_AVAILABLE.name());
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.e(TAG, "saveConfirmFingerprintCode", e);
            try {
                mKeyStore.deleteEntry(mKeyAlias + aliasSalt);
                generateNewKey();
                if (initCipher()) {
                    showFingerprintDialog();
                } else {
                    callbackContext.error(PluginError.ERROR_SECURITY.name());
                }
            } catch (KeyStoreException e1) {
                Log.e(TAG, "saveConfirmFingerprintCode", e);
                callbackContext.error(PluginError.ERROR_SECURITY.name());
            } catch (InvalidKeyException e1) {
                Log.e(TAG, "saveConfirmFingerprintCode", e);
                callbackContext.error(PluginError.ERROR_SECURITY.name());
            }
        } catch (Exception e) {
            Log.e(TAG, "saveConfirmFingerprintCode", e);
            callbackContext.error(PluginError.ERROR_SECURITY.name());
        }
    }

    /**
     * Decrypt flow for the code. Unlike checkFingerprint, it leaves the keystore untouched when
     * the key is invalidated and only reports the error.
     */
    private void getConfirmFingerprintCode(JSONObject jsonObject) {
        try {
            initParams(jsonObject);
            if (isFingerprintAuthAvailable()) {
                mCipherMode = Cipher.DECRYPT_MODE;
                mKeyAlias = CODE_ALIAS;
                mKindCode = CODE;
                if (prepare() && initCipher(true))
                    showFingerprintDialog();
                else
                    callbackContext.error(PluginError.ERROR_SECURITY.name());
            } else {
                callbackContext.error(PluginError.ERROR_NOT_AVAILABLE.name());
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.e(TAG, "getConfirmFingerprintCode", e);
            callbackContext.error(PluginError.ERROR_CHANGED_FINGERPRINTS.name());
        } catch (Exception e) {
            Log.e(TAG, "getConfirmFingerprintCode", e);
            callbackContext.error(PluginError.ERROR_SECURITY.name());
        }
    }

    /**
     * clear runs first so nothing from the previous request carries over. Both "pin" and "code"
     * write mPIN, and "code" is read second, so it wins when both are given.
     */
    private void initParams(JSONObject jsonObject) throws JSONException {
        clear();
        if (jsonObject.has(PIN))
            mPIN = jsonObject.getString(PIN);
        if (jsonObject.has(CODE))
            mPIN = jsonObject.getString(CODE);
        if (jsonObject.has("dialogTitle")) {
            mDialogTitle = jsonObject.getString("dialogTitle");
        }

        if (jsonObject.has("dialogMessage")) {
            mDialogMessage = jsonObject.getString("dialogMessage");
        }

        if (jsonObject.has("dialogHint")) {
            mDialogHint = jsonObject.getString("dialogHint");
        }

        if (jsonObject.has("buttonTextAllCaps")) {
            mButtonTextAllCaps = jsonObject.getBoolean("buttonTextAllCaps");
        }

        if (jsonObject.has("locale")) {
            mLangCode = jsonObject.getString("locale");
        }

        initLocale();

    }

    private static void clear() {
        mPIN = null;
        mDialogTitle = null;
        mDialogMessage = null;
        mDialogHint = null;
        mButtonTextAllCaps = true;
        mLangCode = "ru";

    }

    /**
     * Lowercases the code, so "EN" becomes "en", and applies it to the activity's resources, which
     * changes the locale of strings loaded from them afterwards.
     */
    private void initLocale() {
        Resources resources = cordova.getActivity().getResources();// get your res
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.setLocale(new Locale(mLangCode.toLowerCase()));
        resources.updateConfiguration(config, dm);
    }

    /**
     * The same conditions as sendAvailabilityResult without the changed-key check, folded into one
     * boolean.
     */
    private boolean isFingerprintAuthAvailable() throws SecurityException {
        return mFingerprintManager.isHardwareDetected() &&
                mFingerprintManager.hasEnrolledFingerprints() &&
                mKeyguardManager.isKeyguardSecure();
    }

    private void showFingerprintDialog() {
        // The fragment is built and added on the UI thread. Its CryptoObject wraps the mCipher
        // that initCipher prepared, so a successful scan unlocks exactly that cipher for
        // onAuthenticated.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment = new FingerprintAuthenticationDialogFragment();
                // With cancelable off, back presses and outside taps don't dismiss the dialog, so
                // it ends through the fragment or through close.
                mFragment.setCancelable(false);
                mFragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
                FragmentTransaction ft = cordova.getActivity().getFragmentManager().beginTransaction();
                ft.add(mFragment, DIALOG_FRAGMENT_TAG);
                // Commits even if the activity has already saved its state, instead of throwing.
                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Uses the cipher from the authentication result, not the static mCipher. Encrypting answers
     * with an empty success or ERROR_SECURITY, and clears the plaintext either way. Decrypting
     * answers with the recovered string or ERROR_SECURITY.
     */
    static void onAuthenticated(FingerprintManager.AuthenticationResult result) {
        switch (mCipherMode) {
            case Cipher.ENCRYPT_MODE:
                if (encode(result.getCryptoObject().getCipher())) {
                    callbackContext.success();
                } else {
                    callbackContext.error(PluginError.ERROR_SECURITY.name());
                }
                mPIN = null;
                break;
            case Cipher.DECRYPT_MODE:
                String pin = decode(result.getCryptoObject().getCipher());
                if (pin != null) {
                    callbackContext.success(pin);
                } else {
                    callbackContext.error(PluginError.ERROR_SECURITY.name());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only lockout and cancellation are reported; any other error id leaves the callback
     * unanswered.
     */
    static void onError(int errMsgId) {
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            callbackContext.error(PluginError.ERROR_LOCKOUT.name());
        }
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            callbackContext.error(PluginError.CANCELLED.name());
        }
    }

    private static boolean prepare() {
        // The order matters: getKey queries the mKeyStore that getKeyStore loads, and
        // short-circuiting skips the remaining steps after the first failure.
        return getKeyStore() && getCipher() && getKey();
    }

    private static boolean getKeyStore() {
        try {
            mKeyStore = KeyStore.getInstance(KEY_STORE);
            // The Android keystore is loaded with a null parameter rather than from a stream.
            mKeyStore.load(null);
            return true;
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            Log.e(TAG, "getKeyStore exception:", e);
        }
        return false;
    }

    private static boolean getCipher() {
        try {
            mCipher = Cipher.getInstance(TRANSFORMATION);
            return true;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(TAG, "getCipher exception:", e);
        }
        return false;
    }

    /**
     * Generates a key only when alias plus salt is absent. The result is then the success of
     * generateNewKey; an existing key always gives true.
     */
    private static boolean getKey() {
        try {
            if (!mKeyStore.containsAlias(mKeyAlias + aliasSalt) && !generateNewKey()) {
                return false;
            } else {
                return true;
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "getKey exception", e);
            return false;
        }
    }

    private static boolean getKeyGenerator() {
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            Log.e(TAG, "getKeyGenerator exception:", e);
        }
        return false;
    }

    /**
     * Builds the key name from the current mKeyAlias and aliasSalt, so callers must set both
     * first, and mKeyStore must already be obtained. With user authentication required, the key
     * can only be used through a cipher unlocked by the fingerprint CryptoObject.
     */
    private static boolean generateNewKey() {
        if (!getKeyGenerator()) {
            return false;
        }
        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(mKeyAlias + aliasSalt,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
            return true;
        } catch (CertificateException | NoSuchAlgorithmException | IOException |
                InvalidAlgorithmParameterException e) {
            Log.e(TAG, "generateNewKey exception:", e);
            return false;
        }
    }

    /**
     * Used by the save flows, so an unrecoverable key there is replaced once through a new salt.
     */
    private boolean initCipher() throws InvalidKeyException {
        return initCipher(false);
    }

    /**
     * In encrypt mode no IV is passed, so the cipher chooses its own, which encode later stores.
     * In decrypt mode the IV is read back from preferences under aes_iv_key. InvalidKeyException,
     * including KeyPermanentlyInvalidatedException from Cipher.init, propagates to the caller's
     * handlers. Other keystore and I/O failures return false.
     */
    private boolean initCipher(Boolean afterRegeneratingAliasSalt) throws InvalidKeyException {
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(mKeyAlias + aliasSalt, null);
            // For example, CODE_ALIAS gives "aes_iv_key_for_code", so the two kinds of secret keep
            // separate IVs.
            aes_iv_key = mKeyAlias.equals(PIN_ALIAS) ? "aes_iv" : "aes_iv_" + mKeyAlias;
            switch (mCipherMode) {
                case Cipher.ENCRYPT_MODE:
                    mCipher.init(Cipher.ENCRYPT_MODE, key);
                    break;
                case Cipher.DECRYPT_MODE:
                    mCipherIV = Base64.decode(mSharedPreferences.getString(aes_iv_key, null), Base64.NO_WRAP);
                    IvParameterSpec ivParams = new IvParameterSpec(mCipherIV);
                    mCipher.init(Cipher.DECRYPT_MODE, key, ivParams);
                    break;
            }
            return true;
        } catch (IOException | CertificateException | NoSuchAlgorithmException e) {
            Log.e(TAG, "initCipher exception:", e);
        } catch (UnrecoverableKeyException e) {
            Log.e(TAG, "initCipher exception:", e);
            // Trace: savePIN calls initCipher(), which hits UnrecoverableKeyException, so
            // generateAliasSalt creates a new salt and key and initCipher(true) retries. If that
            // retry fails the same way, this throw sends control to the caller's invalidated-key
            // handler, which stops further recursion.
            if (afterRegeneratingAliasSalt) {
                throw new KeyPermanentlyInvalidatedException();
            }
            generateAliasSalt();
            return initCipher(true);
        } catch (InvalidAlgorithmParameterException | KeyStoreException e) {
            Log.e(TAG, "initCipher exception:", e);
        }
        return false;
    }

    /**
     * The ciphertext is stored in Base64 under mKindCode, so a later save of the same kind
     * overwrites it.
     */
    private static boolean encode(Cipher cipher) {
        try {
            // The IV is saved before doFinal, so it is stored even if encryption then fails. It
            // comes from the cipher the scan authorised, which another call cannot replace.
            mCipherIV = cipher.getIV();
            mSharedPreferences.edit().putString(aes_iv_key, Base64.encodeToString(mCipherIV, Base64.NO_WRAP)).apply();
            byte[] encodedPIN = cipher.doFinal(mPIN.getBytes("UTF-8"));
            mSharedPreferences.edit().putString(mKindCode, Base64.encodeToString(encodedPIN, Base64.NO_WRAP)).apply();
            return true;
        } catch (BadPaddingException | UnsupportedEncodingException e) {
            Log.e(TAG, "encode exception:", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "encode exception:", e);
            // The keystore entry is deleted before the retry, which reuses the same cipher object
            // rather than a new key.
            removePermanentlyInvalidatedKey();
            byte[] encodedPIN = new byte[0];
            try {
                encodedPIN = cipher.doFinal(mPIN.getBytes("UTF-8"));
            } catch (IllegalBlockSizeException e1) {
                Log.e(TAG, "encode exception:", e1);
            } catch (BadPaddingException e1) {
                Log.e(TAG, "encode exception:", e1);
            } catch (UnsupportedEncodingException e1) {
                Log.e(TAG, "encode exception:", e1);
            }
            // a retry that failed too leaves nothing to store
            if (encodedPIN.length == 0) {
                return false;
            }
            mSharedPreferences.edit().putString(mKindCode, Base64.encodeToString(encodedPIN, Base64.NO_WRAP)).apply();
            return true;
        }
        return false;
    }

    /**
     * Returns null on every failure, and onAuthenticated turns that into ERROR_SECURITY.
     */
    private static String decode(Cipher cipher) {
        // A deleted PIN or code leaves nothing to decrypt, though its IV stays stored.
        if (mSharedPreferences.getString(mKindCode, null) == null) {
            return null;
        }
        try {
            byte[] encodedPIN = Base64.decode(mSharedPreferences.getString(mKindCode, null), Base64.NO_WRAP);
            return new String(cipher.doFinal(encodedPIN), "UTF-8");
        } catch (BadPaddingException | UnsupportedEncodingException e) {
            Log.e(TAG, "decode exception:", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "decode exception:", e);
            // As in encode, the entry is deleted first, and the single retry runs on the same
            // authenticated cipher.
            removePermanentlyInvalidatedKey();
            byte[] encodedPIN = Base64.decode(mSharedPreferences.getString(mKindCode, null), Base64.NO_WRAP);
            try {
                return new String(cipher.doFinal(encodedPIN), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                Log.e(TAG, "decode exception:", e1);
            } catch (IllegalBlockSizeException e1) {
                Log.e(TAG, "decode exception:", e1);
            } catch (BadPaddingException e1) {
                Log.e(TAG, "decode exception:", e1);
            }
        }
        return null;
    }

    /**
     * Deletes the entry for the current alias and salt. A keystore failure is only logged, so
     * callers continue either way.
     */
    private static void removePermanentlyInvalidatedKey() {
        try {
            mKeyStore.deleteEntry(mKeyAlias + aliasSalt);
            Log.i(TAG, "Permanently invalidated key was removed.");
        } catch (KeyStoreException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Dismisses the last dialog shown, if any, without sending a callback.
     */
    private void close() {
        if (mFragment != null) {
            mFragment.dismiss();
        }
    }
}
