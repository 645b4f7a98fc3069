/*
 * Abstract key record holding identity fields, a bit-packed flag word, encrypted key blobs with
 * Base64 checksums, and three long handles that subclasses use for HMAC codes, authorization codes
 * and ECDSA signatures. A key comes in through parse (stored JSON), importFromQRValue
 * (newline-separated text with a 201 or 202 header) or importFromXML, and goes out through
 * getJson, exportRaw or the PayControlHelper save, create and update calls. Handles start at 0 and
 * are resolved lazily: hasValidHandle and hasValidSignHandle derive them with calculateHandle and
 * keep them only if HandleCache accepts them. Each time-based code method divides the time in
 * seconds by a per-code-type interval to get a step number, builds a TLV request, and passes it to
 * the subclass's generateHMAC or generateSignature. Several setters save the whole key through
 * PayControlHelper.storeKey as soon as they change a field.
 */
package com.altatro.paycontrol.sdk;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCExportKeyCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Key representation: holds key handles, encrypted key material and key identification information.
 */
public abstract class PCKey implements Serializable {

    private static final String TAG = "PCKey";
    private static final long serialVersionUID = 325432598344979011L;
    protected static final String AES_ECB_SHA256 = "AES_ECB_SHA256";

    /**
     * Key-type selectors passed to calculateHandle; the value is also appended to the hashed
     * identity string, so the HMAC, auth and ECDSA handles of one key come out different.
     */
    protected static final byte KEY_TYPE_HMAC = 1;
    protected static final byte KEY_TYPE_AUTH = 2;
    protected static final byte KEY_TYPE_ECDSA_PRIVATE = 3;

    /**
     * Single-bit masks for keyFlags: bits 0 to 4 here and bits 7 and 8 below; bits 5 and 6 hold
     * the two-bit password policy.
     */
    protected static final Integer KEYFLAG_WITH_FINGERPINT = 1;
    protected static final Integer KEYFLAG_COLLECT_EVENTS = 1 << 1;
    protected static final Integer KEYFLAG_COLLECT_DEVICEINFO = 1 << 2;
    protected static final Integer KEYFLAG_COLLECT_SIMINFO = 1 << 3;
    protected static final Integer KEYFLAG_COLLECT_LOCATION = 1 << 4;
    /**
     * Unlike its neighbours this is a shift count, not a mask: the password policy sits in bits 5
     * and 6 (mask 96), read by getPasswordPolicy and written by setPasswordPolicy.
     */
    protected static final Integer KEYFLAG_PASS_POLICY_POS = 5;
    protected static final Integer KEYFLAG_DENY_STORE_WITH_OS_PROTECTION = 1 << 7;
    protected static final Integer KEYFLAG_DENY_RENEW_PUBKEY = 1 << 8;

    /**
     * Filled by parse from _id and by both updatePassword methods; update does not copy it.
     */
    private String keyId;
    private String keyName;
    private String userId;
    private PayControl.TypeSystem type;
    private String systemId;
    private String registeredPushToken;
    private String registeredMFMSecurityToken;
    private String expirationDate;
    /**
     * State code returned by isCompleted(): it starts at 4, and parse, importFromXML, a 201 QR
     * import and combineKey set it to 0, while a 202 QR import sets it to 20.
     */
    private int isCompleted = 4;

    /**
     * A value of 0 means not yet resolved; hasValidHandle and hasValidSignHandle fill these from
     * calculateHandle once HandleCache accepts the derived value.
     */
    private long handle_hmac;
    private long handle_auth;
    private long handle_ecdsa;

    private byte[] publicKey;

    /**
     * Encrypted blobs with the Base64 text that validateCheckSum compares against in
     * submitPassword.
     */
    private byte[] encryptedKeyValue;
    private String checksumKeyValue;
    private byte[] encryptedPrivateKey;
    private String checksumPrivateKey;

    /**
     * Packed flag word; parse briefly uses -1 to mark a record without key_keys_flag before it
     * rebuilds the word.
     */
    private int keyFlags;
    private boolean isFingerPrintSet;
    private String interactionExternalURL;
    private String onlineConfirmURL;
    private String encrypting_algorithm;

    /**
     * Set to a random value by parseQR and importFromXML, and carried over by parse and update; it
     * is part of the string hashed in calculateHandle, so a new UUID yields new derived handles.
     */
    private String uuid;
    /**
     * Seconds per code time step for each code type; a type that was never set falls back to 180
     * in getCodeExpirationInterval.
     */
    private HashMap<PayControl.PCCodeType, Integer> intervals = new HashMap<PayControl.PCCodeType, Integer>();

    public static int MIN_PASSWORD_LEN = 6;

    public PCKey() {
        // Seeds both code types with 180-second steps; a later setCodeExpirationInterval call
        // overrides the value for this instance only.
        setCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH, 180);
        setCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC, 180);
    }

    /**
     * Validation shared by store and both updatePassword methods. Checks run in order and the
     * first failing check's code is returned, 0 when all pass. internalUpdate true allows an
     * empty, non-null name and skips the name-taken lookup.
     */
    private int checkKeyInfo(String keyName, String password, boolean internalUpdate) {

        // Check password
        if (password == null || password.length() == 0) {
            return 7;
        }

        // Strength is judged against this key's own policy bits, so keyFlags must already hold the
        // policy when store is called.
        if (!PasswordValidator.checkPasswordStrength(password, this.getPasswordPolicy())) {
            return 27;
        }

        if (keyName == null || (keyName.length() == 0 && !internalUpdate)) {
            return 6;
        }

        // The duplicate-name lookup runs only when expiration date and user id are both set (see
        // isEmpty).
        if (!this.isEmpty()) {
            if (PayControlHelper.isKeyNameTaken(keyName) && !internalUpdate) {
                return 11;
            }
        }

        return 0;
    }

    private String getUUID() {
        return uuid;
    }

    /**
     * Builds a key from a stored JSON record, reading the keys that getJson writes. Any exception
     * is printed and swallowed: a failure before construction, such as a key_type_system ordinal
     * outside the enum, returns null, and a later one returns a partly filled key.
     */
    protected static PCKey parse(JSONObject keyJSON, boolean isExport) {

        PCKey key = null;
        try {

            // A missing key_type_system reads as 0, which selects the first TypeSystem constant.
            PayControl.TypeSystem ts = PayControl.TypeSystem
                    .values()[CommonUtils.getIntOrZero(keyJSON, "key_type_system")];

            // The subclass is chosen here, and it decides how the abstract crypto operations are
            // carried out for this key.
            key = ts == PayControl.TypeSystem.Dss ? new DssPCKey() : new RegularPCKey();
            key.isCompleted = 0;
            key.type = ts;

            key.keyId = CommonUtils.getStringOrNull(keyJSON, "_id");
            key.expirationDate = CommonUtils.getStringOrNull(keyJSON, "date");
            key.userId = CommonUtils.getStringOrNull(keyJSON, "user_id");
            key.keyName = CommonUtils.getStringOrNull(keyJSON, "key_name");
            key.systemId = CommonUtils.getStringOrNull(keyJSON, "key_id_system");

            key.isFingerPrintSet = CommonUtils.getIntOrZero(keyJSON, "key_fingerprint_set") == 1;

            // getIntOrMinusOne gives -1 when the field is absent, which sends the record through
            // the rebuild block below.
            key.keyFlags = CommonUtils.getIntOrMinusOne(keyJSON, "key_keys_flag");

            key.interactionExternalURL = CommonUtils.getStringOrNull(keyJSON, "key_url_is");
            key.onlineConfirmURL = CommonUtils.getStringOrNull(keyJSON, "key_url_online");

            key.encrypting_algorithm = CommonUtils.getStringOrNull(keyJSON, "encrypting_algorithm");

            key.registeredPushToken = CommonUtils.getStringOrNull(keyJSON, "key_devicetoken");
            key.registeredMFMSecurityToken = CommonUtils
                    .getStringOrNull(keyJSON, "key_security_token");
            key.uuid = CommonUtils.getStringOrNull(keyJSON, "key_uuid");

            key.publicKey = HexCodec.fromHex(CommonUtils.getStringOrNull(keyJSON, "public_key"));

            key.checksumKeyValue = CommonUtils.getStringOrNull(keyJSON, "key_checksum_key_value");
            key.checksumPrivateKey = CommonUtils.getStringOrNull(keyJSON, "key_checksum_private_key");

            // Encrypted blobs are read only for an export; update likewise copies them only when
            // isExport is true.
            if (isExport) {
                key.encryptedKeyValue = HexCodec.fromHex(CommonUtils.getStringOrNull(keyJSON, "key_value"));
                key.encryptedPrivateKey = HexCodec.fromHex(CommonUtils
                        .getStringOrNull(keyJSON, "private_key"));
            }

            // Example: a record with key_fingerprint 1 and no key_keys_flag ends with keyFlags 1,
            // meaning the fingerprint bit is set, both deny bits are clear and the policy is 0.
            if (key.keyFlags == -1) {
                int fingerPrint = CommonUtils.getIntOrZero(keyJSON, "key_fingerprint");

                key.keyFlags = 0;

                key.setWithFingerPrint(fingerPrint == 1);

                key.setDenyStoreWithOSProtection(false);
                key.setDenyRenewPubKey(false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return key;
    }

    /**
     * Maps the split QR lines by position: 1 system id, 2 user id, 3 type, 5 expiry, 6 flags, 7
     * online URL, 8 interaction URL. Index 0, the header, and index 4, the key bytes, are handled
     * by importFromQRValue; positions beyond the array are never visited, so a 6-line value stops
     * after the expiry.
     */
    private void parseQR(String[] objects) {

        for (int n = 0; n < objects.length; n++) {

            switch (n) {
                case 1:
                    setSystemId(objects[n].trim());
                    break;

                case 2:
                    setUserId(objects[n].trim());
                    break;

                case 3:
                    // type
                    setType(PayControl.TypeSystem.values()[CommonUtils.parseSignedInt(objects[n].trim()) - 1]);
                    break;

                case 5:
                    // exp date
                    setExpirationDate(objects[n].trim());
                    break;

                case 6:
                    // key flags
                    setKeyFlags(CommonUtils.parseSignedInt(objects[n].trim()));
                    break;

                case 7:
                    // Online Confirmation URL
                    setOnlineConfirmURL(objects[n].trim());
                    break;

                case 8:
                    // Interaction External URL
                    setInteractionExternalURL(objects[n].trim());
                    break;
            }
        }

        // Each QR import gets a fresh UUID, which changes the identity that calculateHandle
        // hashes.
        this.uuid = UUID.randomUUID().toString();

        this.freeHandle();
    }

    // --- crypto API
    protected String calculateAuthCodeForFingerPrint(String unit, long timeInSec) {
        // The auth-code builders divide the time by the AUTH interval to get a step number, so
        // codes made within one step agree: with the default 180, timeInSec from 3600 to 3779 all
        // give step 20. They pass size 0 to generateHMAC, and an interval of 0 would make the
        // division throw ArithmeticException.
        return generateHMAC(getHandle_auth(),
                TlvEncoder.buildFingerprintRequest(this, unit, timeInSec / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
    }

    protected String calculateAuthCodeForGetTransactionData(String transactionId, long timeInSec) {
        return generateHMAC(getHandle_auth(),
                TlvEncoder.buildTransactionIdRequest(transactionId, timeInSec / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
    }

    protected String calculateAuthCodeForGetTransactions(String unit, long timeInSec) {
        return generateHMAC(getHandle_auth(),
                TlvEncoder.buildTransactionStatus(this, unit, timeInSec / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
    }

    protected String calculateAuthCodeForPublicKey(String unit, long timeInSec) {
        return generateHMAC(getHandle_auth(),
                TlvEncoder.buildPublicKeyRequest(this, unit, timeInSec / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
    }

    protected String calculateAuthCodeForRegPushSecurityToken(String unit, long timeInSec) {
        return generateHMAC(getHandle_auth(),
                TlvEncoder.buildPushRegistration(this, unit, timeInSec / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
    }

    protected String calculateAuthCodeForRegistrationDevice(PushNotificationData pushData, long timeInSec) {
        return generateHMAC(getHandle_auth(),
                TlvEncoder.buildPushNotificationRequest(this, pushData, timeInSec / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
    }

    protected String calculateAuthorization(byte[] data) {
        // Signs caller-supplied bytes with the auth handle directly, with no time step involved.
        return generateHMAC(getHandle_auth(), data, 0);
    }

    protected String calculateConfirmationCodeForDeclineTransaction(Transaction transaction, String unit, String reason, long timeInSec,
                                                                    int codeSize) {

        // Decline confirmations use the HMAC handle and the HMAC interval, and pass codeSize
        // through to generateHMAC.
        return generateHMAC(getHandle_hmac(), TlvEncoder.buildConfirmation(transaction, unit, reason, timeInSec / getCodeExpirationInterval(PayControl.PCCodeType
                .PC_CODE_TYPE_HMAC)), codeSize);
    }

    /**
     * Returns the stored handle for keyType when it is non-zero, otherwise derives one from the
     * key's identity. An unknown keyType leaves handle at 0 and goes straight to derivation.
     */
    protected long calculateHandle(byte keyType) {

        long handle = 0;

        switch (keyType) {

            case KEY_TYPE_HMAC:
                handle = this.getHandle_hmac();
                break;

            case KEY_TYPE_AUTH:
                handle = this.getHandle_auth();
                break;

            case KEY_TYPE_ECDSA_PRIVATE:
                handle = this.getHandle_ecdsa();
                break;
        }

        if (handle == 0) {

            StringBuilder sb = new StringBuilder();
            // A key with no type throws NullPointerException at ordinal(); the expiry is the
            // formatted value from getExpirationDate.
            sb.append(getUserId()).append(getExpirationDate()).append(getType().ordinal()).append(keyType)
                    .append(getUUID());

            // The same key data always gives the same handle, so a key loaded again finds the
            // handles its earlier import cached.
            handle = ByteBuffer.wrap(HandleCache.sha256(sb.toString())).getLong();
        }

        // The handle is returned but not stored here; hasValidHandle and hasValidSignHandle decide
        // whether to keep it.
        PCLog.logInfo(TAG, "=== handle + " + handle);

        return handle;
    }

    /**
     * Imports the stored encrypted blob with the password, as needed after a 202 QR import left
     * only that blob. Any non-zero import result is reported as 16, and only success resets
     * isCompleted to 0 and returns 0.
     */
    public int combineKey(String password) {

        if (password == null || password.length() == 0) {
            return 5;
        }

        PCLog.logInfo(TAG, "combineKey: " + (getEncryptedKeyValue() == null ? 0 : getEncryptedKeyValue().length) + " bytes");

        int errorCode;
        if ((errorCode = importEncryptedKeys(getEncryptedKeyValue(), password)) != 0) {
            return 16;
        }

        this.isCompleted = 0;

        return errorCode;
    }

    /**
     * Rebuilds a 201-style QR text from the live key material in the layout importFromQRValue
     * reads: header, system id, user id, type 1, hex of HMAC key followed by auth key, raw expiry,
     * flags, online URL and interaction URL. The trailing newline still leaves nine parts after
     * split, within the 6 to 9 accepted; null fields are written as the text null.
     */
    public void exportRaw(PCExportKeyCallback callback) {

        if (!hasValidHandle()) {
            callback.error(new PCError(PCError.PC_ERROR_KEY_HANDLE_INVALID));
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("201").append('\n').append(systemId).append('\n').append(userId).append('\n')
                .append(1).append('\n');

        // Raw key bytes come from HandleCache by handle; a null from either lookup ends with the
        // invalid-handle error and no success call.
        byte[] kAuth = HandleCache.getData(getHandle_auth());

        if (kAuth == null) {
            PCLog.logError("PayControl-SDK", "Failed to export kAUth");
            callback.error(new PCError(PCError.PC_ERROR_KEY_HANDLE_INVALID));
            return;
        }

        byte[] kHmac = HandleCache.getData(getHandle_hmac());
        if (kHmac == null) {
            PCLog.logError("PayControl-SDK", "Failed to export kHmac");
            callback.error(new PCError(PCError.PC_ERROR_KEY_HANDLE_INVALID));
            return;
        }

        byte[] both = new byte[kAuth.length + kHmac.length];
        System.arraycopy(kHmac, 0, both, 0, kHmac.length);
        System.arraycopy(kAuth, 0, both, kHmac.length, kAuth.length);

        sb.append(HexCodec.toHex(both)).append('\n').append(expirationDate).append('\n').append(keyFlags).append('\n')
                .append(onlineConfirmURL).append('\n').append(interactionExternalURL).append('\n');

        callback.success(sb.toString());
    }

    // --- crypto API
    protected String generateConfirmationCode(Transaction transaction, String unit, long timeInSec, int codeSize) {

        // Transaction confirmation: the TLV transaction request is built for the HMAC time step
        // and signed with the HMAC handle, with codeSize passed to generateHMAC.
        return generateHMAC(getHandle_hmac(), TlvEncoder.buildTransactionRequest(transaction, unit, timeInSec / getCodeExpirationInterval(PayControl.PCCodeType
                .PC_CODE_TYPE_HMAC)), codeSize);
    }

    protected String generateSignature(Transaction transaction, String unit, long timeInSec) {

        // ECDSA signature over the same request as generateConfirmationCode, also stepped by the
        // HMAC interval; it needs handle_ecdsa, which hasValidSignHandle resolves.
        return generateSignature(getHandle_ecdsa(), TlvEncoder.buildTransactionRequest(transaction, unit, timeInSec / getCodeExpirationInterval(PayControl
                .PCCodeType.PC_CODE_TYPE_HMAC)));
    }

    protected String getChecksumKeyValue() {
        return checksumKeyValue;
    }

    protected String getChecksumPrivateKey() {
        return checksumPrivateKey;
    }

    public int getCodeExpirationInterval(PayControl.PCCodeType codeType) {
        return intervals.containsKey(codeType) ? intervals.get(codeType) : 180;
    }

    protected byte[] getEncryptedKeyValue() {
        return encryptedKeyValue;
    }

    protected byte[] getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    protected String getEncrypting_algorithm() {
        return encrypting_algorithm;
    }

    /**
     * Obtain key expiration date
     */
    public String getExpirationDate() {

        // The stored text goes through PayControlKeyStore.formatDate, while getRawExpirationDate
        // returns it unchanged; this formatted form is what calculateHandle, getJson and update
        // see.
        return PayControlKeyStore.formatDate(this.expirationDate);
    }

    public long getHandle_auth() {
        return handle_auth;
    }

    public long getHandle_ecdsa() {
        return handle_ecdsa;
    }

    public long getHandle_hmac() {
        return handle_hmac;
    }

    public String getInteractionExternalURL() {
        return interactionExternalURL;
    }

    /**
     * Serialises the key under the keys parse reads. Unlike parse, it writes key_value and
     * private_key on every call, and date holds the formatted expiration. Any exception is printed
     * and the object built so far is returned.
     */
    protected JSONObject getJson() {

        JSONObject ret = new JSONObject();

        try {
            ret.put("_id", getKeyId());
            ret.put("key_name", getKeyName());
            ret.put("key_value", HexCodec.toHex(getEncryptedKeyValue()));

            ret.put("user_id", getUserId());

            // Stored as the enum ordinal, which parse turns back with values()[ordinal], so the
            // order of TypeSystem constants is part of the stored format.
            ret.put("key_type_system", getType().ordinal());

            ret.put("key_id_system", getSystemId());
            ret.put("key_keys_flag", getKeyFlags());
            ret.put("key_fingerprint_set", isFingerPrintSet() ? 1 : 0);

            ret.put("key_url_online", getOnlineConfirmURL());
            ret.put("key_url_is", getInteractionExternalURL());

            ret.put("date", getExpirationDate());

            ret.put("encrypting_algorithm", getEncrypting_algorithm());
            ret.put("key_devicetoken", getRegisteredPushToken());
            ret.put("key_security_token", getRegisteredMFMSecurityToken());
            ret.put("key_uuid", getUUID());
            ret.put("key_checksum_key_value", getChecksumKeyValue());
            ret.put("key_checksum_private_key", getChecksumPrivateKey());
            ret.put("public_key", HexCodec.toHex(getPublicKey()));
            ret.put("private_key", HexCodec.toHex(getEncryptedPrivateKey()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    protected int getKeyFlags() {
        return keyFlags;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getOnlineConfirmURL() {
        return onlineConfirmURL;
    }

    public int getPasswordPolicy() {

        // Extracts bits 5 and 6. Example: keyFlags 65 (fingerprint bit plus bit 6) gives 65 & 96 =
        // 64, and 64 shifted right by 5 gives policy 2.
        return (keyFlags & ((1 << (KEYFLAG_PASS_POLICY_POS + 1)) | (1 << KEYFLAG_PASS_POLICY_POS))) >>
                KEYFLAG_PASS_POLICY_POS;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    String getRawExpirationDate() {
        return this.expirationDate;
    }

    public String getRegisteredMFMSecurityToken() {
        return registeredMFMSecurityToken;
    }

    /**
     * Push registration
     */
    public String getRegisteredPushToken() {
        return registeredPushToken;
    }

    public String getSystemId() {
        return systemId;
    }

    public PayControl.TypeSystem getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public boolean hasKeyPair() {
        // Judged only by whether public key bytes are present.
        return getPublicKey() != null;
    }

    /**
     * Resolves and checks the HMAC and auth handles as a pair. With no stored HMAC handle it
     * derives both and stores them only if HandleCache accepts both for this key's type; a stored
     * HMAC handle leads to a re-check of both stored values with no derivation. Only handle_hmac
     * decides which branch runs.
     */
    public boolean hasValidHandle() {

        boolean ret = true;
        long handle = getHandle_hmac();
        if (handle == 0) {

            long h_mac = calculateHandle(KEY_TYPE_HMAC);
            long h_auth = calculateHandle(KEY_TYPE_AUTH);

            ret = HandleCache.isValid(h_mac, getType()) && HandleCache.isValid(h_auth, getType());

            if (ret) {
                setHandle_hmac(h_mac);
                setHandle_auth(h_auth);
            }
        } else {
            ret = HandleCache.isValid(getHandle_hmac(), getType()) && HandleCache.isValid(getHandle_auth(),
                    getType());
        }

        return ret;
    }

    // --- sign handle API

    public boolean hasValidSignHandle() {

        // The same lazy resolution as hasValidHandle, applied to the ECDSA handle alone.
        boolean ret = true;

        long handle = getHandle_ecdsa();
        if (handle == 0) {

            long h_ecdsa = calculateHandle(KEY_TYPE_ECDSA_PRIVATE);

            ret = HandleCache.isValid(h_ecdsa, getType());

            if (ret) {
                setHandle_ecdsa(h_ecdsa);
            }
        } else {
            ret = HandleCache.isValid(getHandle_ecdsa(), getType());
        }

        return ret;
    }

    protected int importFromQRValue(String value) {

        String[] objects = value.split("\n");

        if (objects.length < 6 || objects.length > 9) {
            return 1;
        }

        if (objects[0].length() != 3) {
            return 1;
        }

        // A non-numeric header makes Integer.valueOf throw NumberFormatException out of this
        // method; headers are compared as numbers, not as text.
        if (Integer.valueOf(objects[0]).compareTo(Integer.valueOf(PayControlHelper.CODE_201)) == 0) {

            this.isCompleted = 0;

            parseQR(objects);

            byte[] keys = HexCodec.fromHex(objects[4].trim().toUpperCase());
            importRawKeys(keys);

            return 0;
        } else if (Integer.valueOf(objects[0]).compareTo(Integer.valueOf(PayControlHelper.CODE_202)) == 0) {

            this.isCompleted = 20;

            parseQR(objects);

            byte[] keys = HexCodec.fromHex(objects[4].trim().toUpperCase());
            setEncryptedKeyValue(keys);
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Each of these instance tests checks one bit of keyFlags; the static overloads further down
     * do the same for a flag word not held by a key.
     */
    public boolean isCollectDeviceInfo() {
        return (keyFlags & KEYFLAG_COLLECT_DEVICEINFO) == KEYFLAG_COLLECT_DEVICEINFO;
    }

    public boolean isCollectEvents() {
        return (keyFlags & KEYFLAG_COLLECT_EVENTS) == KEYFLAG_COLLECT_EVENTS;
    }

    public boolean isCollectLocation() {
        return (keyFlags & KEYFLAG_COLLECT_LOCATION) == KEYFLAG_COLLECT_LOCATION;
    }

    public boolean isCollectSIMInfo() {
        return (keyFlags & KEYFLAG_COLLECT_SIMINFO) == KEYFLAG_COLLECT_SIMINFO;
    }

    public int isCompleted() {
        return isCompleted;
    }

    public boolean isDenyRenewPubKey() {
        return (keyFlags & KEYFLAG_DENY_RENEW_PUBKEY) == KEYFLAG_DENY_RENEW_PUBKEY;
    }

    public boolean isDenyStoreWithOSProtection() {
        return (keyFlags & KEYFLAG_DENY_STORE_WITH_OS_PROTECTION) == KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
    }

    protected boolean isEmpty() {

        // A key counts as empty until both expiry and user id are set, and an empty key skips the
        // duplicate-name checks in checkKeyInfo, rename and store.
        return getExpirationDate() == null || getUserId() == null;
    }

    protected boolean isFingerPrintSet() {
        return isFingerPrintSet;
    }

    public boolean isWithFingerPrint() {
        return (keyFlags & KEYFLAG_WITH_FINGERPINT) == KEYFLAG_WITH_FINGERPINT;
    }

    /**
     * Same name checks as checkKeyInfo, with no password; the rename itself and its result code
     * come from PayControlHelper.renameKey.
     */
    public int rename(String newKeyName) {

        PCLog.logInfo(TAG, "   --- rename: newKeyName = " + newKeyName);

        if (newKeyName == null || newKeyName.length() == 0) {
            return 6;
        }

        if (!this.isEmpty()) {
            if (PayControlHelper.isKeyNameTaken(newKeyName)) {
                return 11;
            }
        }

        return PayControlHelper.renameKey(this, newKeyName);
    }

    protected void saveChecksum() {
        // Records Base64 of the current encrypted blobs. importFromXML calls it before
        // CryptoFacade.decrypt, so there the checksums describe the blobs as the XML delivered
        // them.
        checksumKeyValue = CryptoUtils.toBase64(getEncryptedKeyValue());
        checksumPrivateKey = CryptoUtils.toBase64(getEncryptedPrivateKey());
    }

    public void setCodeExpirationInterval(PayControl.PCCodeType codeType, int interval) {
        intervals.put(codeType, interval);
    }

    /**
     * The bit setters from here on change keyFlags in memory only; unlike setKeyFlags they do not
     * save the key.
     */
    protected void setCollectDeviceInfo(boolean collectDeviceInfo) {
        if (collectDeviceInfo) {
            keyFlags |= KEYFLAG_COLLECT_DEVICEINFO;
        } else {
            keyFlags &= (~KEYFLAG_COLLECT_DEVICEINFO);
        }
    }

    protected void setCollectEvents(boolean collectEvents) {
        if (collectEvents) {
            keyFlags |= KEYFLAG_COLLECT_EVENTS;
        } else {
            keyFlags &= (~KEYFLAG_COLLECT_EVENTS);
        }
    }

    protected void setCollectLocation(boolean collectLocation) {
        if (collectLocation) {
            keyFlags |= KEYFLAG_COLLECT_LOCATION;
        } else {
            keyFlags &= (~KEYFLAG_COLLECT_LOCATION);
        }
    }

    protected void setCollectSIMInfo(boolean collectSimInfo) {
        if (collectSimInfo) {
            keyFlags |= KEYFLAG_COLLECT_SIMINFO;
        } else {
            keyFlags &= (~KEYFLAG_COLLECT_SIMINFO);
        }
    }

    protected void setDenyRenewPubKey(boolean denyRenewPubKey) {
        if (denyRenewPubKey) {
            this.keyFlags |= KEYFLAG_DENY_RENEW_PUBKEY;
        } else {
            this.keyFlags &= ~(KEYFLAG_DENY_RENEW_PUBKEY);
        }
    }

    protected void setDenyStoreWithOSProtection(boolean denyStoreWithOSProtection) {
        if (denyStoreWithOSProtection) {
            this.keyFlags |= KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
        } else {
            this.keyFlags &= ~(KEYFLAG_DENY_STORE_WITH_OS_PROTECTION);
        }
    }

    protected void setEncryptedKeyValue(byte[] encodedKeyValue) {
        this.encryptedKeyValue = encodedKeyValue;
    }

    protected void setEncryptedPrivateKey(byte[] encoded) {
        this.encryptedPrivateKey = encoded;
    }

    protected void setEncrypting_algorithm(String encrypting_algorithm) {
        this.encrypting_algorithm = encrypting_algorithm;
    }

    protected void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    protected void setFingerPrintSet(boolean isEnabled) {
        // Saves the whole key right after the field changes.
        this.isFingerPrintSet = isEnabled;
        PayControlHelper.storeKey(this);
    }

    protected void setHandle_auth(long handle_auth) {
        this.handle_auth = handle_auth;
    }

    protected void setHandle_ecdsa(long handle) {
        this.handle_ecdsa = handle;
    }

    protected void setHandle_hmac(long handle_hmac) {
        this.handle_hmac = handle_hmac;
    }

    protected void setInteractionExternalURL(String interactionExternalURL) {
        this.interactionExternalURL = interactionExternalURL;
    }

    /**
     * Public setter that rejects a null or empty URL with 10 and otherwise returns the storeKey
     * result, so the change is saved at once.
     */
    public int setInteractionURL(String url) {

        if (url == null || url.isEmpty()) {
            PCLog.logError(TAG, "URL must mot be empty");
            return 10;
        }

        this.interactionExternalURL = url;

        return PayControlHelper.storeKey(this);
    }

    protected void setKeyFlags(int keyFlags) {

        // Replaces the whole flag word, policy bits included, and saves the key.
        this.keyFlags = keyFlags;
        PayControlHelper.storeKey(this);
    }

    protected void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    protected void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    protected void setOnlineConfirmURL(String onlineConfirmURL) {
        this.onlineConfirmURL = onlineConfirmURL;
    }

    protected void setPasswordPolicy(int policy) {
        // Clears bits 5 and 6, then ORs in policy shifted by 5, so policy must be 0 to 3; larger
        // numbers reach bit 7 (deny store with OS protection) and above. Example: policy 2 on
        // flags 1 gives 1 | 64 = 65.
        keyFlags &= ~(1 << KEYFLAG_PASS_POLICY_POS);
        keyFlags &= ~(1 << (KEYFLAG_PASS_POLICY_POS + 1));

        keyFlags |= (policy << KEYFLAG_PASS_POLICY_POS);
    }

    protected void setPublicKey(byte[] decoded) {
        this.publicKey = decoded;
    }

    protected void setRegisteredMFMSecurityToken(String registeredMFMSecurityToken) {
        this.registeredMFMSecurityToken = registeredMFMSecurityToken;
        PayControlHelper.storeKey(this);
    }

    protected void setRegisteredPushToken(String registeredDeviceID) {
        // Saves the key immediately, as setRegisteredMFMSecurityToken does.
        this.registeredPushToken = registeredDeviceID;
        PayControlHelper.storeKey(this);
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    protected void setType(PayControl.TypeSystem type) {
        this.type = type;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    protected void setWithFingerPrint(boolean withFingerPrint) {
        if (withFingerPrint) {
            keyFlags |= KEYFLAG_WITH_FINGERPINT;
        } else {
            keyFlags &= (~KEYFLAG_WITH_FINGERPINT);
        }
    }

    /**
     * Saves a key with an initial password: name and password checks come first, then the HMAC and
     * auth handles must resolve (22 otherwise), and the code from PayControlHelper.saveKey is
     * returned unchanged.
     */
    public int store(String keyName, String password) {

        PCLog.logInfo(TAG, "   --- store: keyName = " + keyName);

        int errorCode;

        if ((errorCode = checkKeyInfo(keyName, password, false)) != 0) {
            return errorCode;
        }

        PCLog.logInfo(TAG, "   Key to store has been checked successfully");

        if (!hasValidHandle()) {
            return 22;
        }

        PCLog.logInfo(TAG, "   handle verified successfully");

        errorCode = PayControlHelper.saveKey(this, keyName, password);

        PCLog.logInfo(TAG, "   stored with result" + errorCode);

        return errorCode;
    }

    /**
     * Unlocks the stored key with a password and reports through callback, with each exit making
     * exactly one error or success call. Both blobs pass through CryptoFacade.encrypt and are
     * checked against their saved checksums before any import.
     */
    public void submitPassword(String password, PCSimpleCallback callback) {

        if (PCLog.verboseEnabled) {
            PCLog.logInfo(TAG, "submitPassword");
        }

        if (password == null || password.length() == 0) {
            callback.error(new PCError(PCError.PC_ERROR_KEY_PASS_EMPTY));
            return;
        }

        byte[] decryptedKeys = CryptoFacade.encrypt(getEncryptedKeyValue());
        if (!validateCheckSum(getChecksumKeyValue(), decryptedKeys)) {
            callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION));
            return;
        }

        byte[] decryptedPrivateKey = CryptoFacade.encrypt(getEncryptedPrivateKey());
        if (!validateCheckSum(getChecksumPrivateKey(), decryptedPrivateKey)) {
            callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION));
            return;
        }

        int errorCode;
        // The key blob is imported first; its failure code reaches the callback as is, and the
        // ECDSA key is not tried.
        if ((errorCode = importEncryptedKeys(decryptedKeys, password)) != 0) {
            callback.error(new PCError(errorCode));
            return;
        }

        // The ECDSA import runs only when a non-empty private blob exists.
        if (getEncryptedPrivateKey() != null && getEncryptedPrivateKey().length > 0) {
            if ((errorCode = importEncryptedECDSAKey(decryptedPrivateKey, password)) != 0) {
                callback.error(new PCError(errorCode));
                return;
            }
        }

        // A checksum is created only when none was saved, and only after every import succeeded.
        if (getChecksumKeyValue() == null || getChecksumKeyValue().isEmpty()) {
            saveChecksum();
        }

        callback.success();
    }

    /**
     * Copies another key's fields into this one, leaving keyId, the handles and the code intervals
     * as they are. The expiration arrives through getExpirationDate, so the copy holds the
     * formatted form, and the encrypted blobs are taken only when isExport is true.
     */
    protected void update(PCKey key, boolean isExport) {

        this.type = key.getType();
        this.expirationDate = key.getExpirationDate();
        this.userId = key.getUserId();
        this.keyName = key.getKeyName();
        this.systemId = key.getSystemId();
        this.keyFlags = key.getKeyFlags();
        this.isFingerPrintSet = key.isFingerPrintSet();
        this.interactionExternalURL = key.getInteractionExternalURL();
        this.onlineConfirmURL = key.getOnlineConfirmURL();
        this.encrypting_algorithm = key.getEncrypting_algorithm();
        this.registeredPushToken = key.getRegisteredPushToken();
        this.registeredMFMSecurityToken = key.getRegisteredMFMSecurityToken();
        this.publicKey = key.getPublicKey();
        this.uuid = key.getUUID();
        this.checksumKeyValue = key.getChecksumKeyValue();
        this.checksumPrivateKey = key.getChecksumPrivateKey();

        if (isExport) {
            this.encryptedKeyValue = key.getEncryptedKeyValue();
            this.encryptedPrivateKey = key.getEncryptedPrivateKey();
        }
    }

    /**
     * Changes the password by proving the old one: submitPassword imports the keys with
     * oldPassword, and only its success callback goes on to check and apply newPassword.
     */
    public void updatePassword(final String keyId, String oldPassword, String newPassword, PCSimpleCallback callback) {

        setKeyId(keyId);

        // check old pass
        PCSimpleCallback submitPasswordCallback = new PCSimpleCallback() {
            @Override
            public void error(PCError error) {
                callback.error(error);
            }

            @Override
            public void success() {
                // check/update new pass

                int errorCode;
                // internalUpdate is true because the key keeps its own name, so the name checks
                // are relaxed; the new password must still meet this key's policy.
                if ((errorCode = checkKeyInfo(keyName, newPassword, true)) == 0) {
                    errorCode = PayControlHelper.exportAndUpdateKey(PCKey.this, newPassword);

                    if (errorCode == 0) {
                        // Handles are released only after the key was exported again under the new
                        // password.
                        freeHandle();
                    }
                }

                if (errorCode == 0) {
                    callback.success();
                } else {
                    callback.error(new PCError(errorCode));
                }
            }
        };

        submitPassword(oldPassword, submitPasswordCallback);

    }

    protected boolean validateCheckSum(String expectedCheckSum, byte[] bytes) {
        // Base64 texts are compared case-insensitively, and a null or empty expected checksum
        // passes.
        return expectedCheckSum == null || expectedCheckSum.isEmpty() ||
                expectedCheckSum.equalsIgnoreCase(CryptoUtils.toBase64(bytes));
    }

    /**
     * Operations carried out by the concrete subclasses chosen in parse; the handle arguments come
     * from this class's handle fields.
     */
    public abstract int clearKeyPair();

    protected abstract int exportECDSAKey(String password);

    protected abstract int exportKeys(String password);

    public abstract int freeHandle();

    /**
     * size is codeSize for confirmation codes and 0 for authorization codes.
     */
    protected abstract String generateHMAC(long handle, byte[] data, int size);

    public abstract int generateKeyPair();

    protected abstract String generateSignature(long handle, byte[] data);

    protected abstract int importEncryptedECDSAKey(byte[] encryptedData, String password);

    protected abstract int importEncryptedKeys(byte[] encryptedData, String password);

    protected abstract int importRawKeys(byte[] encryptedData);

    /**
     * Static versions of the instance flag tests, for a flag word taken from elsewhere.
     */
    protected static boolean isCollectDeviceInfo(int keyFlags) {
        return (keyFlags & KEYFLAG_COLLECT_DEVICEINFO) == KEYFLAG_COLLECT_DEVICEINFO;
    }

    protected static boolean isCollectEvents(int keyFlags) {
        return (keyFlags & KEYFLAG_COLLECT_EVENTS) == KEYFLAG_COLLECT_EVENTS;
    }

    protected static boolean isCollectLocation(int keyFlags) {
        return (keyFlags & KEYFLAG_COLLECT_LOCATION) == KEYFLAG_COLLECT_LOCATION;
    }

    protected static boolean isCollectSIMInfo(int keyFlags) {
        return (keyFlags & KEYFLAG_COLLECT_SIMINFO) == KEYFLAG_COLLECT_SIMINFO;
    }

    protected static boolean isDenyRenewPubKey(int keyFlags) {
        return (keyFlags & KEYFLAG_DENY_RENEW_PUBKEY) == KEYFLAG_DENY_RENEW_PUBKEY;
    }

    protected static boolean isDenyStoreWithOSProtection(int keyFlags) {
        return (keyFlags & KEYFLAG_DENY_STORE_WITH_OS_PROTECTION) == KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
    }

    protected static boolean isWithFingerPrint(int keyFlags) {
        return (keyFlags & KEYFLAG_WITH_FINGERPINT) == KEYFLAG_WITH_FINGERPINT;
    }

    /**
     * Fills the key from an XML document. Each text node is assigned according to the most recent
     * start tag, matched case-insensitively, and unknown tags are ignored. Afterwards it settles
     * the deny flags, saves checksums, decrypts the blobs, releases handles and gives the key a
     * fresh UUID. Parser and IO errors return 15; other exceptions propagate to the caller.
     */
    protected int importFromXML(String encodedValue) {

        int errorCode = 0;

        String tag = "";
        int event;

        boolean denyStoreWithOSProtection = false;
        boolean denyRenewPublicKey = false;

        try {

            // Every space and line break is removed from the whole text, including inside values
            // such as URLs and Base64, before parsing.
            encodedValue = encodedValue.trim().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");

            XmlPullParser parser = PayControlHelper.createXmlParser(encodedValue);

            // Pull loop: getEventType reads the current event, and next() at the end of each pass
            // moves on.
            while ((event = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        break;

                    case XmlPullParser.TEXT:

                        if (tag.equalsIgnoreCase("userId")) {
                            setUserId(parser.getText());
                        } else if (tag.equalsIgnoreCase("expDate")) {
                            setExpirationDate(parser.getText());
                        } else if (tag.equalsIgnoreCase("encryptedKey")) {
                            setEncryptedKeyValue(HexCodec.decodeBase64(parser.getText()));
                        } else if (tag.equalsIgnoreCase("systemId")) {
                            setSystemId(parser.getText());
                        } else if (tag.equalsIgnoreCase("withFingerPrint")) {
                            setWithFingerPrint(CommonUtils.toBoolean(parser.getText()));
                        } else if (tag.equalsIgnoreCase("collectDeviceInfo")) {
                            setCollectDeviceInfo(CommonUtils.toBoolean(parser.getText()));
                        } else if (tag.equalsIgnoreCase("collectEvent")) {
                            setCollectEvents(CommonUtils.toBoolean(parser.getText()));
                        } else if (tag.equalsIgnoreCase("collectDeviceSIMInfo")) {
                            setCollectSIMInfo(CommonUtils.toBoolean(parser.getText()));
                        } else if (tag.equalsIgnoreCase("collectDeviceLocation")) {
                            setCollectLocation(CommonUtils.toBoolean(parser.getText()));
                        } else if (tag.equalsIgnoreCase("denyRenewPublicKey")) {
                            setDenyRenewPubKey(CommonUtils.toBoolean(parser.getText()));
                            denyRenewPublicKey = true;
                        } else if (tag.equalsIgnoreCase("passPolicy")) {
                            setPasswordPolicy(CommonUtils.parseSignedInt(parser.getText()));
                        } else if (tag.equalsIgnoreCase("denyStoreWithOSProtection")) {
                            setDenyStoreWithOSProtection(CommonUtils.toBoolean(parser.getText()));
                            denyStoreWithOSProtection = true;
                        } else if (tag.equalsIgnoreCase("storeType")) {
                            // "BKS" gives 1 ^ 1 = 0, the first TypeSystem constant, and any other
                            // text gives 1 ^ 0 = 1, the second.
                            setType(PayControl.TypeSystem.values()[1 ^ (parser.getText()
                                    .equalsIgnoreCase("BKS") ? 1 : 0)]);
                        } else if (tag.equalsIgnoreCase("onlineConfirmURL")) {
                            setOnlineConfirmURL(parser.getText());
                        } else if (tag.equalsIgnoreCase("interactionExternalURL")) {
                            setInteractionExternalURL(parser.getText());
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    default:
                        break;
                }

                parser.next();
            }

            // Deny flags absent from the XML are cleared explicitly, so bits set before the import
            // do not survive.
            if (!denyStoreWithOSProtection) {
                setDenyStoreWithOSProtection(false);
            }

            if (!denyRenewPublicKey) {
                setDenyRenewPubKey(false);
            }

            // Checksums are taken from the blobs as delivered, before the decryption below.
            saveChecksum();

            setEncryptedKeyValue(CryptoFacade.decrypt(getEncryptedKeyValue()));

            setEncryptedPrivateKey(CryptoFacade.decrypt(getEncryptedPrivateKey()));

            this.freeHandle();

            // The new UUID changes the identity that calculateHandle hashes.
            this.uuid = UUID.randomUUID().toString();
            this.isCompleted = 0;

        } catch (XmlPullParserException | IOException e) {
            errorCode = 15;
        }

        return errorCode;
    }

    /**
     * Sets a new password without the old one: valid handles stand in for the password check, and
     * the rest follows the same check, export and release steps as the four-argument version.
     */
    public void updatePassword(final String keyId, String password, PCSimpleCallback callback) {
        setKeyId(keyId);
        int errorCode;
        if (hasValidHandle()) {
            if ((errorCode = checkKeyInfo(keyName, password, true)) == 0) {
                errorCode = PayControlHelper.exportAndUpdateKey(PCKey.this, password);

                if (errorCode == 0) {
                    freeHandle();
                }
            }

            if (errorCode == 0) {
                callback.success();
            } else {
                callback.error(new PCError(errorCode));
            }
        } else {
            callback.error(new PCError(PCError.PC_ERROR_KEY_HANDLE_INVALID));
        }
    }

    protected static int getPasswordPolicy(int keyFlags) {
        // Static form of getPasswordPolicy for a raw flag word, reading the same bits 5 and 6.
        return (keyFlags & ((1 << (KEYFLAG_PASS_POLICY_POS + 1)) | (1 << KEYFLAG_PASS_POLICY_POS))) >>
                KEYFLAG_PASS_POLICY_POS;
    }

    /**
     * Creates a key under a name without a password. Name errors are recorded first, but the
     * handle check runs afterwards and sets 23 whenever the handles are valid, replacing any
     * earlier code; PayControlHelper.createKey runs only when no code is set.
     */
    public int store(String keyName) {

        PCLog.logInfo(TAG, "   --- store: keyName = " + keyName);

        int errorCode = 0;

        if (keyName == null || keyName.length() == 0) {
            errorCode = 6;
        } else if (!this.isEmpty()) {

            if (PayControlHelper.isKeyNameTaken(keyName)) {
                errorCode = 11;
            }
        }

        // hasValidHandle may also store the derived handles on this key as a side effect.
        if (hasValidHandle()) {
            errorCode = 23;
        }

        if (errorCode == 0) {
            errorCode = PayControlHelper.createKey(this, keyName);
        }

        return errorCode;
    }
}
