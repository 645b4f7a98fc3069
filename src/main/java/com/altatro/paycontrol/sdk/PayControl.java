/*
 * Acts as the app-facing entry point for working with PayControl keys: importing, exporting,
 * listing and deleting them, computing confirmation and decline codes and signatures, scanning QR
 * codes, and sending requests to the server. The constructor records itself as the shared
 * instance, sets a paused flag in a private preferences file, builds the key store, crypto facade,
 * time correction and device info, subscribes to process lifecycle events and deletes leftover
 * transaction cache files. The local computations check the key with PayControlHelper.validateKey
 * and build or complete a Transaction. They then ask the key for a result using the corrected time
 * and, when the key requires it, a device fingerprint, and report through a callback. The network
 * methods create a NetworkProvider for each call and turn its ResponseItem into callback success
 * or a PCISError. Process start and stop events prune or touch cached handles, but not while a QR
 * scan has cleared the paused flag.
 */
package com.altatro.paycontrol.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateSignatureCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCExportKeyCallback;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCTransactionInfoCallback;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements LifecycleObserver so that the annotated startApp and stopApp methods run when the
 * whole process enters the foreground or background, not for each activity.
 */
public class PayControl implements LifecycleObserver {

    /**
     * Logging levels accepted by setLogging, which passes them to PCLog.setLevel unchanged; what
     * each level prints is decided by PCLog.
     */
    public static final int PC_NO_LOGGING = 0;
    public static final int PC_LOG_DEBUG = 1;
    public static final int PC_LOG_KEY_VALUES = 2;

    /**
     * Preference key for the paused flag. The constructor sets it to true and scanQR sets it to
     * false. While it is false, onEnterBackground does nothing and the next onEnterForeground only
     * restores it to true.
     */
    private static String APP_PAUSED = "app_pause";
    /**
     * Request code that scanQR passes to startActivityForResult; processActivityResult rejects any
     * result that carries a different code.
     */
    protected static final int QR_CODE_REQUEST = 15001;
    protected static final int INTERVAL_DEFAULT = 180;
    public static int KEYS_MAX_COUNT = 64;

    /**
     * The most recently constructed object. Each constructor call overwrites it, and getInstance
     * returns null until the first one has run.
     */
    private static PayControl instance;

    static {
        // Runs once when the class loads, before any constructor, so the spongycastle provider is
        // registered with JCA before keys or crypto code are used. Security.addProvider returns -1
        // and changes nothing if a provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
        PCLog.logInfo("PayControl-SDK", "   BouncyCastleProvider have been added");
    }

    /**
     * Number of trailing hex characters of the device fingerprint that is used by every code,
     * signature and fingerprint registration in this class.
     */
    private static int FINGERPRINT_LEN_DEFAULT = 8;
    /**
     * Callback for the QR scan in progress. scanQR stores it, and both closeQRScanner and
     * processActivityResult set it back to null.
     */
    protected PCProcessQRScanResultCallback pcProcessQRScanResultCallback;
    private Context context;
    private TimeSynchronizer timeSynchronizer;
    protected DeviceInfo deviceInfo;
    /**
     * Package names that getSpyAppsList skips even when they request both of the permissions it
     * looks for.
     */
    private List<String> whiteAppsList = new ArrayList<>(Arrays.asList("com.sec.android.easyMover"));
    /**
     * Key store backing isEmpty and supplying the fingerprint version and path that getFingerPrint
     * uses.
     */
    protected PayControlKeyStore dataProvider;
    /**
     * Set to true only by destroy.
     */
    protected boolean isFinish = false;

    public PayControl(Context context) {
        this.context = context;
        // The static instance is replaced before the remaining setup runs, so getInstance returns
        // this object even if a later step throws.
        instance = this;
        SharedPreferences sharedPref = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The paused flag starts at true so that the first lifecycle events after construction run
        // the handle-cache logic in onEnterBackground and onEnterForeground.
        editor.putBoolean(APP_PAUSED, true);
        editor.apply();

        dataProvider = new PayControlKeyStore(context);

        CryptoFacade.initialize(context);
        // The TimeCorrection is stored in the static PayControlHelper.timeSync, which every code,
        // signature and request method here reads through getCorrectedSeconds. It must therefore
        // exist before those methods are called, and each new PayControl replaces it for all
        // callers.
        PayControlHelper.timeSync = new TimeCorrection(context);
        timeSynchronizer = new TimeSynchronizer(PayControlHelper.timeSync, new SystemClock());
        timeSynchronizer.setTimeSyncListener(PayControlHelper.timeSyncListener);
        deviceInfo = new DeviceInfo(context);
        // After this registration, startApp and stopApp run on process ON_START and ON_STOP;
        // destroy removes the registration again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Deletes transaction files left in the cache directory by earlier runs.
        clearCaches();
    }

    protected static PayControl getInstance() {
        return instance;
    }

    /**
     * A set FLAG_SYSTEM bit marks an app installed in the system image; getSpyAppsList uses this
     * to leave such apps out.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Builds a Transaction from only the text and the key's user and system ids, then asks the key
     * for the code twice over the same transaction and fingerprint: once with length 0 and once
     * with decimalCodeLength. The callback receives the second result as the decimal code and the
     * first as the full code.
     */
    public void calculateConfirmationCode(final PCKey pcKey, String transactionText, int decimalCodeLength, final PCCalculateConfirmationCodeCallback callback) {
        // Any nonzero result from validateKey is passed on unchanged as the PCError code; only 0
        // lets the computation go ahead.
        int validationResult = PayControlHelper.validateKey(pcKey);
        if (validationResult != 0 ) {
            callback.error(new PCError(validationResult));
            return;
        }

        final Transaction transaction = new Transaction();
        transaction.setTransactionText(transactionText);
        transaction.setUserId(pcKey.getUserId());
        transaction.setSystemId(pcKey.getSystemId());
        // Only the text was set on this new Transaction, so this check fails exactly when
        // transactionText is null.
        if (transaction.getTransactionText() == null && transaction.getBinaryData() == null) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        // The fingerprint is recomputed for each call and is only included when the key is flagged
        // to use one; otherwise null is passed.
        final String fullConfirmCode = pcKey.generateConfirmationCode(transaction,
                pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null,
                PayControlHelper.timeSync.getCorrectedSeconds(), 0);
        final String decimalConfirmCode = pcKey.generateConfirmationCode(transaction,
                pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null,
                PayControlHelper.timeSync.getCorrectedSeconds(), decimalCodeLength);

        PCLog.logInfo("PayControl-SDK", "==== confirm decimalConfirmCode = " + decimalConfirmCode + ", fullConfirmCode = " + fullConfirmCode);

        // Success depends only on the full code; a null decimal code is still handed to success.
        if (fullConfirmCode != null) {
            callback.success(decimalConfirmCode, fullConfirmCode);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }

    }

    /**
     * Works on the caller's Transaction and changes it: a missing user or system id is filled in
     * from the key. The key then computes a code over the fixed decline text instead of a
     * confirmation.
     */
    public void calculateDeclineCode(final  PCKey pcKey, final Transaction transaction,
                                     int decimalCodeLength, final PCCalculateDeclineCodeCallback callback) {
        int validationResult = PayControlHelper.validateKey(pcKey);
        if (validationResult != 0) {
            callback.error(new PCError(validationResult));
            return;
        }

        if (transaction.getTransactionText() == null && transaction.getBinaryData() == null) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        // Ids are only filled in when they are null or empty, so ids the caller already set are
        // kept in the hashed transaction.
        if (transaction.getUserId() == null || transaction.getUserId().isEmpty()) {
            transaction.setUserId(pcKey.getUserId());
        }
        if (transaction.getSystemId() == null || transaction.getSystemId().isEmpty()) {
            transaction.setSystemId(pcKey.getSystemId());
        }

        // The same fixed decline text is given to both calls, so the full and decimal decline
        // codes come from one input.
        final String declineCode = "not authorized";
        final String fullDeclineCode = pcKey.calculateConfirmationCodeForDeclineTransaction(transaction,
                pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null, declineCode,
                PayControlHelper.timeSync.getCorrectedSeconds(), 0);
        // A code length carried by the transaction (0 or more) overrides the argument. For
        // example, a transaction length of 6 with decimalCodeLength 8 gives a 6-digit request, and
        // a transaction length of -1 gives 8.
        final String decimalDeclineCode = pcKey.calculateConfirmationCodeForDeclineTransaction(transaction,
                pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null, declineCode,
                PayControlHelper.timeSync.getCorrectedSeconds(),
                (transaction.getConfirmationCodeLength() >= 0) ? transaction.getConfirmationCodeLength() : decimalCodeLength);

        PCLog.logInfo("PayControl-SDK", "==== decline decimalDeclineCode = " + decimalDeclineCode + ", fullDeclineCode = " + fullDeclineCode);

        if (fullDeclineCode != null) {
            callback.success(decimalDeclineCode, fullDeclineCode);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     * Checks, in order, the key, the presence of text or binary data, and the sign handle. Only
     * then does it fill missing ids on the caller's Transaction, so a rejected call leaves the
     * transaction unchanged. An invalid handle is reported as PC_ERROR_KEY_HANDLE_INVALID.
     */
    public void calculateSignature(PCKey pcKey, Transaction transaction, final PCCalculateSignatureCallback callback) {
        int validationResult = PayControlHelper.validateKey(pcKey);
        if (validationResult != 0) {
            callback.error(new PCError(validationResult));
            return;
        }

        if (transaction.getTransactionText() == null && transaction.getBinaryData() == null) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        if (!pcKey.hasValidSignHandle()) {
            callback.error(new PCError(PCError.PC_ERROR_KEY_HANDLE_INVALID));
            return;
        }

        if (transaction.getUserId() == null || transaction.getUserId().isEmpty()) {
            transaction.setUserId(pcKey.getUserId());
        }
        if (transaction.getSystemId() == null || transaction.getSystemId().isEmpty()) {
            transaction.setSystemId(pcKey.getSystemId());
        }

        // A fingerprint is computed only when the key is flagged to use one, and it is passed to
        // generateSignature together with the corrected time.
        final String fpStr = pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null;
        String signature = pcKey.generateSignature(transaction, fpStr, PayControlHelper.timeSync.getCorrectedSeconds());

        PCLog.logInfo("PayControl-SDK", "==== signature = " + signature);

        if (signature != null) {
            callback.success(signature);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     * Called by the constructor and after each successful confirm or decline send. A null listing,
     * which File.list returns when the directory cannot be read, ends the method early. A failed
     * delete is only logged as false, and any exception is printed and swallowed.
     */
    protected void clearCaches() {
        try {
            String[] list = this.context.getCacheDir().list();
            if (list == null) {
                Log.v("PayControl", "No files in cache dir");
                return;
            }
            for (final String file : list) {
                Log.v("PayControl", "File in cache: " + file);
                // Matches by substring, so any cache file whose name contains "transaction"
                // anywhere is deleted.
                if (file.contains("transaction")) {
                    Log.v("PayControl", "Deleted: " + new File(this.context.getCacheDir(), file).delete());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the stored scan callback first, then returns whatever
     * PCQRScannerActivity.closeQRScanner reports.
     */
    public boolean closeQRScanner() {
        pcProcessQRScanResultCallback = null;
        return PCQRScannerActivity.closeQRScanner();
    }

    /**
     * Every false result from deleteKeyByName is reported as PC_ERROR_KEY_NOT_FOUND, whatever the
     * cause.
     */
    public void deleteKey(final String keyID, PCSimpleCallback callback) {
        boolean isDeleted =  PayControlHelper.deleteKeyByName(keyID);

        if (isDeleted) {
            callback.success();
        } else {
            callback.error(new PCError(PCError.PC_ERROR_KEY_NOT_FOUND));
        }
    }

    /**
     * Marks the object as finished, frees the handles of all stored keys, then stops observing the
     * process lifecycle, so later start and stop events no longer reach this object.
     */
    public void destroy() {
        isFinish = true;
        freeAllKeysHandles();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /**
     * A null or empty id fails locally with PCIS_ERROR_GENERAL and no request is sent. On success
     * the response data is cast to Transaction and given the requested id before it reaches the
     * callback.
     */
    public void doGetTransactionData(final PCKey pcKey, String transactionId, final PCISTransactionDataCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doGetTransactionData");

        if (transactionId != null && !transactionId.isEmpty()) {
            final NetworkProvider networkProvider = new NetworkProvider(context, this);
            networkProvider.getTransactionData(pcKey, transactionId, PayControlHelper.timeSync.getCorrectedSeconds(), getDeviceInfo(), new ResponseCallback() {
                @Override
                public void onResponse(ResponseItem response) {
                    if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                        PCISError error = (PCISError) response.getData();
                        callback.error(error);
                    } else {
                        Transaction transaction = (Transaction) response.getData();
                        transaction.setTransactionId(transactionId);

                        callback.success(transaction);
                    }
                }
            });
        } else {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
        }
    }

    /**
     * On failure the response data is cast to PCISError; on success it is cast to a String array
     * and passed to the callback as is.
     */
    public void doGetTransactionsList(final PCKey pcKey, final PCISListTransactionsCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doGetTransactionsList");

        // Comma-separated status filter sent with the request; only transactions in these states
        // are requested.
        String status = "initialized,pushSent,dataSent";

        final NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.getTransactions(pcKey, status, PayControlHelper.timeSync.getCorrectedSeconds(), getDeviceInfo(), new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError error = (PCISError) response.getData();
                    callback.error(error);
                } else {
                    String arrResult[] = (String[]) response.getData();
                    callback.success(arrResult);
                }
            }
        });
    }

    /**
     *
     * @param pcKey - PCKey for registration
     * @param pushNotificationData - Push notification service specification
     * @param callback - Identifies callback to handle result
     */
    @SuppressWarnings("deprecation")
    public void doRegisterDevice(final PCKey pcKey, final PushNotificationData pushNotificationData, final PCISSimpleCallback callback) {
        // Rejects a missing or empty push token before any request. After the server accepts, the
        // token is recorded on the key through setRegisteredPushToken.
        PCLog.logInfo("PayControl-SDK", "=== doRegisterDevice");

        if (pushNotificationData == null || pushNotificationData.getToken() == null || pushNotificationData.getToken().isEmpty()) {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
        } else {
            final NetworkProvider networkProvider = new NetworkProvider(context, this);
            networkProvider.registerDevice(pcKey, pushNotificationData, PayControlHelper.timeSync.getCorrectedSeconds(), getDeviceInfo(), new ResponseCallback() {
                @Override
                public void onResponse(ResponseItem response) {
                    if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                        PCISError error = (PCISError) response.getData();
                        callback.error(error);
                    } else {
                        pcKey.setRegisteredPushToken(pushNotificationData.getToken());
                        callback.success();
                    }
                }
            });
        }
    }

    /**
     * A key that already has a fingerprint registered succeeds at once without contacting the
     * server. Otherwise userSecurityHash must be non-empty, and the request carries the
     * fingerprint computed here. On success both fingerprint flags are set on the key, so later
     * codes and signatures include the fingerprint.
     */
    public void doRegisterFingerprint(final PCKey pcKey, final String userSecurityHash, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doRegisterFingerprint");

        if (pcKey.isFingerPrintSet()) {
            PCLog.logInfo("PayControl-SDK", "Fingerprint already registered, exit");
            // No error if fingerprint was set
            callback.success();
        } else if (userSecurityHash == null || userSecurityHash.isEmpty()) {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
        } else {
            final String fpStr = getFingerPrint(FINGERPRINT_LEN_DEFAULT);
            final NetworkProvider networkProvider = new NetworkProvider(context, this);
            networkProvider.registerFingerprint(pcKey, fpStr, PayControlHelper.timeSync.getCorrectedSeconds(), getDeviceInfo(), new ResponseCallback() {
                @Override
                public void onResponse(ResponseItem response) {
                    if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                        PCISError error = (PCISError) response.getData();
                        callback.error(error);
                    } else {
                        pcKey.setWithFingerPrint(true);
                        pcKey.setFingerPrintSet(true);

                        callback.success();
                    }
                }
            });
        }
    }

    /**
     * Package-private variant of doRegisterFingerprint that takes the fingerprint string directly
     * instead of computing it. It follows the same already-set check, empty check and success
     * handling.
     */
    void doRegisterFingerprintForTest(final PCKey pcKey, final String fpStr, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doRegisterFingerprint");

        if (pcKey.isFingerPrintSet()) {
            PCLog.logInfo("PayControl-SDK", "Fingerprint already registered, exit");
            // No error if fingerprint was set
            callback.success();
        } else if (fpStr == null || fpStr.isEmpty()) {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
        } else {
            final NetworkProvider networkProvider = new NetworkProvider(context, this);
            networkProvider.registerFingerprint(pcKey, fpStr, PayControlHelper.timeSync.getCorrectedSeconds(), getDeviceInfo(), new ResponseCallback() {
                @Override
                public void onResponse(ResponseItem response) {
                    if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                        PCISError error = (PCISError) response.getData();
                        callback.error(error);
                    } else {
                        pcKey.setWithFingerPrint(true);
                        pcKey.setFingerPrintSet(true);

                        callback.success();
                    }
                }
            });
        }
    }

    /**
     * Sends the token without any local checks. The key remembers the token only after the server
     * accepts it.
     */
    public void doRegisterMFMSecurityToken(final PCKey pcKey, final String securityToken, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doRegisterMFMSecurityToken");

        final NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.regPushSecurityToken(pcKey, securityToken, PayControlHelper.timeSync.getCorrectedSeconds(), getDeviceInfo(), new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError error = (PCISError) response.getData();
                    callback.error(error);
                } else {
                    pcKey.setRegisteredMFMSecurityToken(securityToken);

                    callback.success();
                }
            }
        });
    }

    /**
     * If the key has no public key yet, a key pair is generated first. A generation result of 25
     * becomes PC_ERROR_OPERATION_NOT_SUPPORTED, and any other nonzero result becomes
     * PCIS_ERROR_GENERAL, both without any request being sent.
     */
    public void doRegisterPublicKey(final PCKey pcKey, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doRegisterPublicKey");

        // Records whether this call created the key pair, so that a failed request discards only a
        // pair made here and never one that existed before.
        final boolean generated;
        byte [] publicKey = pcKey.getPublicKey();

        if (publicKey == null) {
            PCLog.logInfo("PayControl-SDK", "    Generating keypair");
            int keyGenResult = pcKey.generateKeyPair();
            PCLog.logInfo("PayControl-SDK", String.format("    Done with result %d", keyGenResult));
            if (0 != keyGenResult) {
                if (25 == keyGenResult) {
                    callback.error(new PCISError(PCISError.PC_ERROR_OPERATION_NOT_SUPPORTED));
                } else {
                    callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
                }
                return;
            }
            generated = true;
        } else {
            generated = false;
        }

        PCLog.logInfo("PayControl-SDK", "    Sending request");

        final NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.registerPublicKey(pcKey, PayControlHelper.timeSync.getCorrectedSeconds(), getDeviceInfo(), new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                    if (generated) {pcKey.clearKeyPair();}
                    //Request failed - do not destroy old key params
                    if (((PCISError) response.getData()).getHTTPCode() != 0) {
                        //Request failed at the server side - destroy old network data
                        pcKey.setInteractionExternalURL(null);
                        // A nonzero HTTP code means the server replied with an error. Both stored
                        // URLs are then cleared and the key is persisted. With code 0 the URLs are
                        // left as they were.
                        pcKey.setOnlineConfirmURL(null);
                        PayControlHelper.storeKey(pcKey);
                    }
                    PCISError error = (PCISError) response.getData();
                    callback.error(error);
                } else {
                    callback.success();
                }
            }
        });
    }

    /**
     * Unlike the registration calls, no corrected time is passed here, and the arguments are not
     * checked locally. After a successful send, cached transaction files are deleted.
     */
    public void doSendConfirmationCodeByPush(final PCKey pcKey, String transactionId, String transactionData, String deviceId, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doSendConfirmationCodeByPush");

        final NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.confirmTransaction(pcKey, transactionId, transactionData, deviceId, getDeviceInfo(), new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError error = (PCISError) response.getData();
                    callback.error(error);
                } else {
                    clearCaches();

                    callback.success();
                }
            }
        });
    }

    /**
     * Same flow as doSendConfirmationCodeByPush, but the request goes through
     * confirmTransactionOnline.
     */
    public void doSendConfirmationCodeByUrl(final PCKey pcKey, String transactionId, String transactionData, String deviceId, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doSendConfirmationCodeByUrl");

        final NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.confirmTransactionOnline(pcKey, transactionId, transactionData, deviceId, getDeviceInfo(), new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError error = (PCISError) response.getData();
                    callback.error(error);
                } else {
                    clearCaches();

                    callback.success();
                }
            }
        });
    }

    /**
     * Sends the decline through declineTransaction and deletes cached transaction files only after
     * the server accepts it.
     */
    public void doSendDeclineCodeByPush(final PCKey pcKey, String transactionId, String deviceId, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doSendDeclineCodeByPush");

        final NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.declineTransaction(pcKey, transactionId, deviceId, getDeviceInfo(), new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError error = (PCISError) response.getData();
                    callback.error(error);
                } else {
                    clearCaches();
                    callback.success();
                }
            }
        });
    }

    /**
     * Same flow as doSendDeclineCodeByPush, but the request goes through declineTransactionOnline.
     */
    public void doSendDeclineCodeByUrl(final PCKey pcKey, String transactionId, String deviceId, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doSendDeclineCodeByUrl");

        final NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.declineTransactionOnline(pcKey, transactionId, deviceId, getDeviceInfo(), new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError error = (PCISError) response.getData();
                    callback.error(error);
                } else {
                    clearCaches();

                    callback.success();
                }
            }
        });
    }

    /**
     * A null key fails locally with PCIS_ERROR_GENERAL. Otherwise the outcome depends only on the
     * response type.
     */
    public void doSendPasswordInvalid(final PCKey pcKey, final PCISSimpleCallback callback) {
        PCLog.logInfo("PayControl-SDK", "=== doSendPasswordInvalid");

        if (pcKey == null) {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
        } else {
            final NetworkProvider networkProvider = new NetworkProvider(context, this);
            networkProvider.invalidPassword(pcKey, PayControlHelper.timeSync.getCorrectedSeconds(), getDeviceInfo(), new ResponseCallback() {
                @Override
                public void onResponse(ResponseItem response) {
                    PCLog.logInfo("PayControl-SDK", "=== doSendPasswordInvalid success");
                    if (response.getResponceEnum() == ResponseItem.ResponceEnum.RequestFail) {
                        PCISError error = (PCISError) response.getData();
                        callback.error(error);
                    } else {
                        callback.success();
                    }
                }
            });
        }
    }

    /**
     * Loads the key and passes its stored key value through CryptoFacade.encrypt. The result must
     * match the key's checksum, otherwise the export fails with PC_ERROR_HARDWARE_DECRYPTION. That
     * same result is Base64-encoded into the XML.
     */
    public void exportKey(final String keyID, PCExportKeyCallback callback) {
        final PCKey pcKey = PayControlHelper.loadKey(keyID, true);
        if (pcKey == null) {
            callback.error(new PCError(PCError.PC_ERROR_KEY_NOT_FOUND));
            return;
        }

        byte[] encryptedKey = pcKey.getEncryptedKeyValue();
        encryptedKey = CryptoFacade.encrypt(encryptedKey);

        if (!pcKey.validateCheckSum(pcKey.getChecksumKeyValue(), encryptedKey)) {
            callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION));
            return;
        }

        // Values are inserted as plain strings, and a null getter result is written as "null".
        // storeType is written as BKS for ordinal 0 and DSS otherwise, which importFromXML reads
        // back as Regular and Dss.
        String xml = "<keyData>\n" +
                "            <systemId>" + pcKey.getSystemId() + "</systemId>\n" +
                "            <userId>" + pcKey.getUserId() + "</userId>\n" +
                "            <expDate>" + pcKey.getExpirationDate() + "</expDate>\n" +
                "            <storeType>" + (pcKey.getType().ordinal() == 0 ? "BKS" : "DSS") + "</storeType>\n" +
                "            <withFingerPrint>" + pcKey.isWithFingerPrint() + "</withFingerPrint>\n" +
                "            <collectDeviceInfoParams>\n" +
                "                        <collectEvent>" + pcKey.isCollectEvents() + "</collectEvent>\n" +
                "                        <collectDeviceInfo>" + pcKey.isCollectDeviceInfo() + "</collectDeviceInfo>\n" +
                "                        <collectDeviceSIMInfo>" + pcKey.isCollectSIMInfo() + "</collectDeviceSIMInfo>\n" +
                "                        <collectDeviceLocation>" + pcKey.isCollectLocation() + "</collectDeviceLocation>\n" +
                "            </collectDeviceInfoParams>\n" +
                "            <denyRenewPublicKey>" + pcKey.isDenyRenewPubKey() + "</denyRenewPublicKey>\n" +
                "            <passPolicy>" + pcKey.getPasswordPolicy() + "</passPolicy>\n" +
                "            <denyStoreWithOSProtection>" + pcKey.isDenyStoreWithOSProtection() + "</denyStoreWithOSProtection>\n" +
                "            <onlineConfirmURL>" + pcKey.getOnlineConfirmURL() + "</onlineConfirmURL>\n" +
                "            <interactionExternalURL>" + pcKey.getInteractionExternalURL() + "</interactionExternalURL>\n" +
                "            <encryptedKey>" + HexCodec.encodeBase64(encryptedKey) + "</encryptedKey>\n" +
                "</keyData>";

        callback.success(xml);
    }

    /**
     * listKeys calls success before it returns, so all handles are freed by the time this method
     * ends. Each key is loaded with the false flag only to free its handle, and the error branch
     * is empty.
     */
    protected void freeAllKeysHandles() {
        listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keys) {
                for (KeyInfo info : keys) {
                    PCKey pckey = PayControlHelper.loadKey(info.getKeyID(), false);
                    pckey.freeHandle();
                }
            }

            @Override
            public void error(PCError error) {
            }
        });
    }

    /**
     * Package-private accessor that passes the same DeviceInfo object to every network request.
     */
    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * With a fingerprint version other than 3, the source string is built from the Build brand,
     * device, model, serial and hardware joined by "/", with the key store's fingerprint path
     * appended directly. With version 3 it is the signing-certificate hash followed by the Android
     * ID. Either source is reduced to a SHA-256 hex string before it is cut. An fpLen of 64
     * returns the whole hex string, 0 returns an empty string, and a value above the string length
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public String getFingerPrint(int fpLen) {

        String fpStr = (dataProvider.getFingerprintVersion() != 3) ?
                        (Build.BRAND + "/" + Build.DEVICE + "/" + Build.MODEL
                         + "/" + Build.SERIAL + "/" + Build.HARDWARE
                         + dataProvider.getFingerprintPath()) :
                        (generateFingerPrint()
                         + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        fpStr = HexCodec.toHex(HandleCache.sha256(fpStr));
        // Keeps the last fpLen characters; 8 gives characters 56 to 63 of the 64-character hex
        // string.
        fpStr = fpStr.substring(fpStr.length() - fpLen);
        PCLog.logInfo("PayControl-SDK", "Device fingerprint value is " + fpStr);
        return fpStr;
    }

    /**
     * Returns 0 from the key store's empty check without reading key infos; otherwise returns the
     * number of stored key infos.
     */
    public int getKeysCount() {
        if (isEmpty())
            return 0;
        else
            return PayControlHelper.getKeyInfos().length;
    }

    /**
     * Collects installed apps, other than this app, that request both PACKAGE_USAGE_STATS and
     * SYSTEM_ALERT_WINDOW and are neither listed in whiteAppsList nor system apps. The map goes
     * from package name to visible label, so each package appears at most once.
     */
    public HashMap<String, String> getSpyAppsList() {
        HashMap<String, String> spyAppList = new HashMap<>();
        PackageManager manager = this.context.getPackageManager();

        List<PackageInfo> pInfo = manager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);

        for (PackageInfo info : pInfo) {
            // requestedPermissions is null for a package that declares no permissions, so such
            // packages are skipped here.
            if (info != null && info.requestedPermissions != null && !info.packageName.equals(context.getPackageName())) {
                List<String> permissions = Arrays.asList(info.requestedPermissions);
                if (permissions.contains("android.permission.PACKAGE_USAGE_STATS") && permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) && !whiteAppsList.contains(info.packageName)) {
                    String applicationName = manager.getApplicationLabel(info.applicationInfo).toString();
                    if (!isSystemPackage(info)) {
                        spyAppList.put(info.packageName, applicationName);
                        PCLog.logInfo("PayControl", "getSpyAppsList():package = " + info.packageName + ", applicationName = " + applicationName);
                    }
                }
            }
        }
        return spyAppList;
    }

    /**
     * The Transaction is given to success only when parseFromQr returns the ERR_OK id; any other
     * result becomes PC_ERROR_QR_INCORRECT.
     */
    public void getTransactionInfo(String qr, PCTransactionInfoCallback callback) {
        Transaction transaction = new Transaction();
        if (transaction.parseFromQr(qr) == ScanResultEnum.ERR_OK.id) {
            callback.success(transaction);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
            return;
        }
    }

    /**
     * The QR text is split into lines and carriage returns are removed. It must have 6 to 9 lines,
     * and the first line must be exactly 3 characters long. Line index 3 holds the 1-based store
     * type, so "1" gives Regular and "2" gives Dss. The original, uncleaned text is then parsed by
     * the chosen key class, and any nonzero result gives null.
     */
    public PCKey importFromQRValue(final String qr) {
        if (qr == null || qr.isEmpty())
            return null;
        String[] structValue = qr.split("\\n");
        for (int i = 0; i < structValue.length; ++i) {
            structValue[i] = structValue[i].replaceAll("\\r", "");
        }
        if (structValue.length < 6 || structValue.length > 9 || structValue[0].length() != 3)
            return null;
        int nStore = CommonUtils.parseSignedInt(structValue[3]);
        // Rejects store numbers outside 1 to the number of TypeSystem values before the 1-based
        // number is turned into an array index.
        if (nStore < 1 || nStore > TypeSystem.values().length)
            return null;
        TypeSystem typeSystem = TypeSystem.values()[nStore - 1];
        PCKey key = null;
        switch (typeSystem) {
            case Regular: {
                key = new RegularPCKey();
                break;
            }
            case Dss: {
                key = new DssPCKey();
                break;
            }
        }
        if (key == null)
            return null;
        int nRes = key.importFromQRValue(qr);
        if (nRes != 0) {
            return null;
        }
        return key;
    }

    /**
     * Loads with the same true flag that exportKey uses and returns null when loadKey finds
     * nothing.
     */
    public PCKey importFromStorage(String keyID) {
        return PayControlHelper.loadKey(keyID, true);
    }

    public boolean isEmpty() {
        return dataProvider.hasNoKeys();
    }

    /**
     * Any Exception or Error thrown during detection is printed and treated as not rooted.
     */
    public boolean isRooted() {
        RootDetector rooted = new RootDetector(context);
        try {
            return rooted.isRooted();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }

        return false;
    }

    /**
     * Runs synchronously and always calls success with whatever key infos PayControlHelper
     * returns; error is never called here.
     */
    public void listKeys(PCListKeysCallback callback) {
        KeyInfo[] installedKeys = PayControlHelper.getKeyInfos();
        callback.success(installedKeys);
    }

    /**
     * Only while the paused flag is true, stamps the current time in milliseconds on every cached
     * handle and on the device info. onEnterForeground later measures the timeout from this stamp.
     */
    public void onEnterBackground() {
        SharedPreferences sharedPref = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        if (sharedPref.getBoolean(APP_PAUSED, true)) {
            long lt = System.currentTimeMillis();
            HandleCache.touchAll(lt);
            deviceInfo.setLastUpdateTime(lt);
        }
    }

    /**
     * While the flag is true, removes cached handles and expires the device session relative to
     * the current time. If a QR scan set the flag to false, this event only restores it to true,
     * so pruning resumes with the next background and foreground cycle.
     */
    public void onEnterForeground() {
        SharedPreferences sharedPref = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        if (sharedPref.getBoolean(APP_PAUSED, true)) {
            long lt = System.currentTimeMillis();
            HandleCache.pruneExpired(lt);
            deviceInfo.checkSessionExpiry(lt);
        } else {
            sharedPref.edit().putBoolean(APP_PAUSED, true).apply();
        }
    }

    /**
     * Results with any other request code fail with PC_ERROR_OTHER_REQUESTCODE and leave the
     * stored scan callback in place. A matching code always drops it. RESULT_OK delivers the
     * trimmed "qr_scan_result" extra together with the "qr_scan_key" flag (false by default); any
     * other result code counts as a cancelled scan.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data, PCQRScanResultCallback callback) {
        if (requestCode != QR_CODE_REQUEST) {
            callback.error(new PCError(PCError.PC_ERROR_OTHER_REQUESTCODE));
            return;
        }
        pcProcessQRScanResultCallback = null;

        if (resultCode == Activity.RESULT_OK) {
            String qr = data.getExtras().getString("qr_scan_result").trim();
            boolean isKeyQRCode = data.getBooleanExtra("qr_scan_key", false);
            callback.successFromQR(qr, isKeyQRCode);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_QR_SCAN_CANCELED));
        }
    }


    /**
     * Stores the callback and clears the paused flag so that lifecycle events during the scan do
     * not prune or touch handles. It then starts the scanner activity with the title, hint and
     * localization strings as extras. The host activity must forward its onActivityResult to
     * processActivityResult to receive the result.
     */
    public void scanQR(String title, String hint, String acceptStringsDefault, Activity activity, PCProcessQRScanResultCallback callback) {
        this.pcProcessQRScanResultCallback = callback;
        SharedPreferences sharedPref = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(APP_PAUSED, false);
        editor.apply();
        Intent intent = new Intent(activity, PCQRScannerActivity.class);
        intent.putExtra("qr_title", title);
        intent.putExtra("qr_text", hint);
        intent.putExtra("localizationMsgs", acceptStringsDefault);
        activity.startActivityForResult(intent, QR_CODE_REQUEST);

    }

    public void setHandlesBackgroundTimeout(int seconds) {
        // Negative values are ignored and the current timeout stays; 0 is accepted. The timeout
        // is kept in milliseconds, as HandleCache and DeviceInfo compare it.
        if (seconds >= 0) {
          // For example, 180 stores 180000. Because the multiplication uses int, values above
          // 2147483 seconds overflow.
          PayControlHelper.TIMEOUT = seconds * 1000;
        }
    }

    /**
     * Passes the level straight to PCLog; the level constants above are the values defined for it.
     */
    public void setLogging(int level) {
        PCLog.setLevel(level);
    }


    /**
     * Does nothing. Background handling comes from stopApp through the lifecycle observer.
     */
    @Deprecated
    public void pause() {
    }
    /**
     * Does nothing. Foreground handling comes from startApp through the lifecycle observer.
     */
    @Deprecated
    public void resume() {
    }



    /**
     * Called on the process ON_START event and delegates to onEnterForeground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void startApp() {
        PCLog.logInfo("Lifecycle","App in foreground");
        onEnterForeground();
    }

    /**
     * Called on the process ON_STOP event and delegates to onEnterBackground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopApp() {
        PCLog.logInfo("Lifecycle","App in background");
        onEnterBackground();
    }

    /**
     * Hashes the first signing certificate of this app with SHA (SHA-1) and returns it as hex.
     * From Android P on, the signers come from signingInfo; before that, from the signatures
     * field. When there are no signers or any exception occurs, it returns an empty string instead
     * of throwing.
     */
    private String generateFingerPrint() {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)  ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] signatures;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageInfo.signatures;
            }
            if (signatures.length > 0) {
                Signature sign = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sign.toByteArray());
                return HexCodec.toHex(md.digest());
            }
        } catch (Exception ignored) {
        }
        return "";
    }


    /**
     * @param PCISPublicKeyBase64 - device PCIS Public Key provided in Base-64
     * @param keyUserSecurityHash - user security Hash from voice-code structure
     * @param deviceId - device Unique Id
     * @param providerUid - provider Uid
     * @return Security Token as String in Base-64 value
     */
    public String buildMFMSecurityToken(String PCISPublicKeyBase64, String keyUserSecurityHash, String deviceId, String providerUid) {
        // Starts empty and is only replaced after encoding succeeds, so any exception while
        // building the JSON makes the method return an empty string.
        String strTokenBase64 = "";

        try {
            // Refreshes the device state first so that the serial, OS, locale and app fields below
            // are read from current values.
            deviceInfo.loadDeviceState();

            JSONObject json = new JSONObject();
            // Android's JSONObject.put removes the name when given a null value, so a null hash,
            // device id or provider uid is left out of the token; only the push address is
            // replaced by an empty string.
            json.put("userSecurityHash", keyUserSecurityHash);
            json.put("deviceUid", deviceId);
            json.put("deviceSerialNumber", deviceInfo.getDeviceInfo().getSerial());
            json.put("pushAddress", PCISPublicKeyBase64 == null ? "" : PCISPublicKeyBase64);
            json.put("osName", "Android");
            json.put("osVersion", deviceInfo.getDeviceInfo().getOsVersion());
            json.put("deviceModel", deviceInfo.getDeviceInfo().getModel());
            json.put("deviceName", deviceInfo.getDeviceInfo().getManufacturer());
            json.put("locale", deviceInfo.getDeviceInfo().getFullLocale());
            // The time zone offset is written as a number followed by the literal suffix "ms".
            json.put("timeZoneUTCOffset", deviceInfo.getDeviceInfo().getTimeZoneUTCOffset() + "ms");
            json.put("appVersion", deviceInfo.getAppInfo().getAppVersionName());
            json.put("appPackage", deviceInfo.getAppInfo().getPackageName());
            json.put("providerUid", providerUid);
            PCLog.logInfo("PayControl", "buildMFMSecurityToken::json = " + json.toString());

            // The token is the JSON text encoded with the platform default charset, then Base64
            // through HexCodec; it is not encrypted or signed here.
            strTokenBase64 = HexCodec.encodeBase64(json.toString().getBytes());
            PCLog.logInfo("PayControl", "buildMFMSecurityToken::base64 = " + strTokenBase64);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return strTokenBase64;
    }

    public enum TypeTransaction {
        Text,
        Binary,
        Combined
    }

    /**
     * The order of these values matters: importFromQRValue maps store number n to values()[n - 1],
     * and exportKey and importFromXML tie ordinal 0 to BKS. Reordering them changes which key
     * class gets created.
     */
    public enum TypeSystem {
        Regular,
        Dss
    }

    public enum PCCodeType {
        PC_CODE_TYPE_HMAC,
        PC_CODE_TYPE_AUTH
    }

    public enum TypeConfirmation {
        Offline,
        OnlineUrl,
        OnlinePush
    }

    /**
     * Removes every space, newline and carriage return from the whole document, including those
     * inside values, before parsing. The parser only looks for the storeType text to pick the key
     * class: BKS (in any case) gives Regular and any other text gives Dss. If several storeType
     * tags appear, the last one wins. Without one the method returns null. The chosen key then
     * parses the same stripped XML.
     */
    public PCKey importFromXML(String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }

        try {
            xml = xml.trim()
                    .replaceAll(" ", "")
                    .replaceAll("\n", "")
                    .replaceAll("\r", "");

            XmlPullParser parser = PayControlHelper.createXmlParser(xml);
            String tagName = "";
            PCKey pcKey = null;

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG: {
                        // Remembers the most recent start tag, so the text event that follows is
                        // matched to the element it belongs to.
                        tagName = parser.getName();
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        if (tagName.equalsIgnoreCase("storeType")) {
                            // For example, "bks" selects index 0, Regular, and "DSS" or any other
                            // text selects index 1, Dss.
                            TypeSystem type = TypeSystem.values()[parser.getText().equalsIgnoreCase("BKS") ? 0 : 1];
                            switch (type) {
                                case Regular:
                                    pcKey = new RegularPCKey();
                                    break;
                                case Dss:
                                    pcKey = new DssPCKey();
                                    break;
                            }
                        }
                        break;
                    }
                }
                parser.next();
            }
            // A key is returned only if its own import returns 0. Parser or I/O errors are caught
            // below and also give null.
            if (pcKey != null) {
               if (pcKey.importFromXML(xml) != 0) {
                   return null;
               }
            }
            return pcKey;
        } catch (XmlPullParserException | IOException ex) {
            return null;
        }
    }

    /**
     * Wraps the raw token as Firebase push data and delegates to the PushNotificationData
     * overload, which also rejects a null or empty token.
     */
    public void doRegisterDevice(PCKey pcKey, String pushNotificationToken, PCISSimpleCallback callback) {
        PushNotificationData pushNotificationData = new PushNotificationData(PushNotificationData.ServiceType.Firebase, pushNotificationToken);
        doRegisterDevice(pcKey, pushNotificationData, callback);
    }

    /**
     * Builds a new Transaction from the text and the key's ids and passes decimalCodeLength
     * straight through as the code length, because there is no caller transaction that could carry
     * its own length.
     */
    public void calculateDeclineCode(final PCKey pcKey, final String transactionText,
                                     int decimalCodeLength, final PCCalculateDeclineCodeCallback callback) {

        int validationResult = PayControlHelper.validateKey(pcKey);
        if (validationResult != 0) {
            callback.error(new PCError(validationResult));
            return;
        }

        final Transaction tx = new Transaction();
        tx.setTransactionText(transactionText);
        tx.setUserId(pcKey.getUserId());
        tx.setSystemId(pcKey.getSystemId());

        if (tx.getTransactionText() == null && tx.getBinaryData() == null) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        final String declineCode = "not authorized";
        final String fullDeclineCode = pcKey.calculateConfirmationCodeForDeclineTransaction(tx,
                pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null, declineCode,
                PayControlHelper.timeSync.getCorrectedSeconds(), 0);
        final String decimalDeclineCode = pcKey.calculateConfirmationCodeForDeclineTransaction(tx,
                pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null, declineCode,
                PayControlHelper.timeSync.getCorrectedSeconds(), decimalCodeLength);

        PCLog.logInfo("PayControl-SDK", "==== decline decimalDeclineCode = " + decimalDeclineCode + ", fullDeclineCode = " + fullDeclineCode);

        if (fullDeclineCode != null) {
            callback.success(decimalDeclineCode, fullDeclineCode);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     * Same steps as the Transaction overload of calculateDeclineCode, but it calls
     * generateConfirmationCode. Missing ids on the caller's transaction are filled in, and a
     * transaction length of 0 or more overrides decimalCodeLength.
     */
    public void calculateConfirmationCode(final PCKey pcKey, final Transaction tx, int decimalCodeLength, final PCCalculateConfirmationCodeCallback callback) {
        int validationResult = PayControlHelper.validateKey(pcKey);
        if (validationResult != 0) {
            callback.error(new PCError(validationResult));
            return;
        }

        if (tx.getTransactionText() == null && tx.getBinaryData() == null) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        if (tx.getUserId() == null || tx.getUserId().isEmpty()) {
            tx.setUserId(pcKey.getUserId());
        }
        if (tx.getSystemId() == null || tx.getSystemId().isEmpty()) {
            tx.setSystemId(pcKey.getSystemId());
        }

        final String fullConfirmCode = pcKey.generateConfirmationCode(tx,
                pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null,
                PayControlHelper.timeSync.getCorrectedSeconds(), 0);

        final String decimalConfirmCode = pcKey.generateConfirmationCode(tx,
                pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null,
                PayControlHelper.timeSync.getCorrectedSeconds(),
                (tx.getConfirmationCodeLength() >= 0) ? tx.getConfirmationCodeLength() : decimalCodeLength);

        PCLog.logInfo("PayControl-SDK", "==== confirm decimalConfirmCode = " + decimalConfirmCode + ", fullConfirmCode = " + fullConfirmCode);

        if (fullConfirmCode != null) {
            callback.success(decimalConfirmCode, fullConfirmCode);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     * Builds a Transaction from the text and the key's ids and signs it. Unlike the Transaction
     * overload, it does not check hasValidSignHandle before calling generateSignature.
     */
    public void calculateSignature(PCKey pcKey, String transactionText, PCCalculateSignatureCallback callback) {
        int validationResult = PayControlHelper.validateKey(pcKey);
        if (validationResult != 0) {
            callback.error(new PCError(validationResult));
            return;
        }

        final Transaction tx = new Transaction();
        tx.setTransactionText(transactionText);
        tx.setUserId(pcKey.getUserId());
        tx.setSystemId(pcKey.getSystemId());

        if (tx.getTransactionText() == null && tx.getBinaryData() == null) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        final String fpStr = pcKey.isWithFingerPrint()?getFingerPrint(FINGERPRINT_LEN_DEFAULT):null;
        String signature = pcKey.generateSignature(tx, fpStr, PayControlHelper.timeSync.getCorrectedSeconds());

        PCLog.logInfo("PayControl-SDK", "==== signature = " + signature);

        if (signature != null) {
            callback.success(signature);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }
}
