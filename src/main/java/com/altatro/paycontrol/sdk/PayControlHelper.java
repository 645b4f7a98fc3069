/*
 * Static helpers between the SDK's calls and the PayControl singleton's dataProvider: they check
 * QR scan text, prepare and persist keys, and test key expiry. saveKey follows a fixed order: set
 * name and algorithm label, export each nonzero handle under the password, save the checksum, pass
 * both encrypted fields through CryptoFacade.decrypt, add the record and copy the returned id into
 * the key. Integer results use 0 for success and fixed codes such as 9 and 13 for failures. The
 * time sync listener only logs.
 */
package com.altatro.paycontrol.sdk;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class PayControlHelper {
    protected static int CODE_201 = 201;
    protected static int CODE_202 = 202;
    protected static int CODE_203 = 203;
    protected static int TIMEOUT = 15000;
    protected static TimeCorrection timeSync;

    /**
     * Reads the static timeSync while logging three of the results, so it has to be assigned
     * before those arrive; results after PayControl is finishing are ignored and any unlisted
     * result throws.
     */
    protected static TimeSyncListener timeSyncListener = new TimeSyncListener() {
        @Override
        public void onStarted() {
            PCLog.logInfo("PayControl-SDK", "onStarted");
        }

        @Override
        public void onDone(TimeSyncResult timeSyncResult) {
            if (getPayControl().isFinish) {
                return;
            }

            switch (timeSyncResult) {
                case ERROR_CONNECTIVITY_ISSUE:
                    PCLog.logInfo("PayControl-SDK", "onDone::ERROR_CONNECTIVITY_ISSUE::" + timeSync.getCorrectedMillis() + ", " + System.currentTimeMillis());
                    break;
                case CANCELLED_BY_USER:
                    PCLog.logInfo("PayControl-SDK", "onDone::CANCELLED_BY_USER");
                    break;
                case TIME_ALREADY_CORRECT:
                    PCLog.logInfo("PayControl-SDK", "onDone::TIME_ALREADY_CORRECT::" + timeSync.getCorrectedMillis() + ", " + System.currentTimeMillis());
                    break;
                case TIME_CORRECTED:
                    PCLog.logInfo("PayControl-SDK", "onDone::TIME_CORRECTED::" + timeSync.getCorrectedMillis() + ", " + System.currentTimeMillis());
                    break;
                default:
                    throw new IllegalArgumentException(String.valueOf(timeSyncResult));
            }
        }
    };

    protected static KeyInfo[] getKeyInfos() {
        return PayControlHelper.getPayControl().dataProvider.getKeyInfos();
    }


    private static PayControl getPayControl() {
        return PayControl.getInstance();
    }

    protected static PCProcessQRScanResultCallback getProcessQRScanCallback() {
        return PayControlHelper.getPayControl().pcProcessQRScanResultCallback;
    }

    /**
     * Lines are split on \n and stripped of \r only for checking; the callback gets the original
     * text. Code 203 passes with any line count and is reported with false; otherwise 6 to 9 lines
     * and code 201 or 202 are needed, reported with true. Text of only newlines splits into an
     * empty array, hence the length > 0 guard.
     */
    protected static void handleQRScanResult(String result, PCQRScanResultCallback callback) {
        String[] values;
        if (result == null || result.isEmpty()) {
            callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
            return;
        }

        values = result.split("\\n");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].replaceAll("\\r", "");
        }

        if (values.length > 0
                && values[0].matches("\\d{3}")
                && Integer.valueOf(values[0]).compareTo(PayControlHelper.CODE_203) == 0) {
            callback.successFromQR(result, false);
        } else if (values.length < 6 || values.length > 9 || !values[0].matches("\\d{3}")) {
            callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
        } else if (Integer.valueOf(values[0]).compareTo(PayControlHelper.CODE_201) != 0
                && Integer.valueOf(values[0]).compareTo(PayControlHelper.CODE_202) != 0) {
            callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
        } else {
            callback.successFromQR(result, true);
        }
    }

    /**
     * Only an exact match with KEYS_MAX_COUNT returns 13. addKey yields the row id or -1; the
     * fingerprint flag is set before that is checked, and on success the id is stored as its
     * decimal string.
     */
    protected static int createKey(PCKey key, String keyName) {
        int counter = PayControlHelper.getPayControl().getKeysCount();

        if (counter == PayControl.KEYS_MAX_COUNT)
            return 13;

        key.setKeyName(keyName);
        key.setEncrypting_algorithm("AES_ECB_SHA256");

        long result = PayControlHelper.getPayControl().dataProvider.addKey(key);
        key.setFingerPrintSet(true);

        if (result != -1) {
            key.setKeyId(result + "");
            return 0;
        }

        return 9;
    }

    /**
     * The parser is namespace-aware and starts at START_DOCUMENT; callers drive it with next().
     */
    protected static XmlPullParser createXmlParser(String string) throws XmlPullParserException {
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
        xmlPullParser.setInput(new StringReader(string));

        return xmlPullParser;
    }

    protected static boolean isKeyNameTaken(String keyName) {
        return PayControlHelper.getPayControl().dataProvider.hasKeyName(keyName);
    }

    /**
     * An export runs only for a nonzero handle; a field whose handle is zero is not re-exported
     * but still goes through CryptoFacade.decrypt. saveChecksum runs while both fields still hold
     * the export output.
     */
    protected static int exportAndUpdateKey(PCKey key, String password) {
        if (key.getHandle_hmac() != 0) {
            key.exportKeys(password);
        }

        if (key.getHandle_ecdsa() != 0) {
            key.exportECDSAKey(password);
        }

        key.saveChecksum();

        key.setEncryptedKeyValue(CryptoFacade.decrypt(
                key.getEncryptedKeyValue()));
        key.setEncryptedPrivateKey(CryptoFacade.decrypt(
                key.getEncryptedPrivateKey()));

        // The key data was encrypted anew, so the stored copy takes it along with its checksum.
        long result = getPayControl().dataProvider.updateKeyEncrypted(key);
        return result != -1 ? 0 : 9;
    }

    /**
     * Compares the parsed date, at midnight, with this moment minus one day: today's date passes,
     * since its midnight is later than yesterday at the current clock time, while yesterday's date
     * fails unless the call runs exactly at midnight. Unparseable text gives false.
     */
    protected static boolean isDateValid(String dateString) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        try {
            Date keyDate = formatter.parse(dateString);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            Date yesterday = new Date(calendar.getTimeInMillis());
            return keyDate.after(yesterday) || keyDate.compareTo(yesterday) == 0;       //keyDate >= yesterday
        } catch (Exception ignored) {

        }
        return false;
    }

    protected static int storeKey(PCKey key) {
        if (PayControlHelper.getPayControl().dataProvider == null)
            return 9;

        long result = PayControlHelper.getPayControl().dataProvider.updateKey(key);

        return result != -1 ? 0 : 9;
    }

    /**
     * Checks run in this order and the first failure wins: null key 14, invalid handle 22, date
     * rejected by isDateValid 3.
     */
    protected static int validateKey(PCKey key) {
        if (key == null)
            return 14;

        if (!key.hasValidHandle())
            return 22;

        if (!isDateValid(key.getExpirationDate()))
            return 3;

        return 0;
    }

    protected static PCKey loadKey(String keyName, boolean strict) {
        return getPayControl().dataProvider.findKey(keyName, strict);
    }

    protected static boolean deleteKeyByName(String name) {
        return PayControlHelper.getPayControl().dataProvider.removeKey(name);
    }

    /**
     * Unlike createKey it refuses at or above KEYS_MAX_COUNT and exports before inserting; the
     * private key is exported only if the ECDSA handle is already set, as generateKeyPair does.
     */
    protected static int saveKey(PCKey key, String userName, String password) {
        PCLog.logInfo("PayControl-SDK", "   --- saveKey");
        if (PayControlHelper.getPayControl().getKeysCount() >=
                PayControl.KEYS_MAX_COUNT) {
            return 13;
        }

        key.setKeyName(userName);
        key.setEncrypting_algorithm("AES_ECB_SHA256");
        PCLog.logInfo("PayControl-SDK", "   keyName and encrypting algorithm have been prepared");

        if (key.getHandle_hmac() != 0) {
            key.exportKeys(password);
        }

        PCLog.logInfo("PayControl-SDK", "   symmetric keys have been encrypted");

        if (key.getHandle_ecdsa() != 0) {
            key.exportECDSAKey(password);
        }

        PCLog.logInfo("PayControl-SDK", "   ECDSA keys have been encrypted");

        key.saveChecksum();

        key.setEncryptedKeyValue(CryptoFacade.decrypt(key.getEncryptedKeyValue()));
        key.setEncryptedPrivateKey(CryptoFacade.decrypt(key.getEncryptedPrivateKey()));

        long result = PayControlHelper.getPayControl().dataProvider.addKey(key);
        PCLog.logInfo("PayControl-SDK", "   Database have been updated");

        key.setFingerPrintSet(true);
        PCLog.logInfo("PayControl-SDK", "   setFingerPrintSet done");

        if (result != -1) {
            key.setKeyId(result + "");
            return 0;
        }

        return 9;
    }

    /**
     * The name changes on the object first, so it stays changed even when updateKey returns -1 and
     * 9 comes back.
     */
    protected static int renameKey(PCKey key, String userName) {
        key.setKeyName(userName);

        long result = PayControlHelper.getPayControl().dataProvider.updateKey(key);
        return result != -1 ? 0 : 9;
    }
}
