/*
 * Stores PCKey records as one JSON array string under "PayControlKeysList" in the private
 * "com.altatro.paycontrol.sdk" preferences, next to a first-launch flag and two fingerprint
 * settings. Each write (addKey, removeKey, updateKeyImpl) loads the whole list with key values and
 * checks that every stored entry was parsed. It then changes the list in memory and rewrites the
 * full array through saveKeys, which may also change fingerprint_version. Key ids are matched
 * ignoring case. Writes use apply(), so they are visible in memory at once and reach disk later.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * <p> A class for Internal use. </p>
 * This class allows persisting and retrieving keys to the internal storage.
 */
class PayControlKeyStore {
    private Context context;
    
    /**
     * CryptoFacade.isSupported runs only while the stored first-launch flag is still true, so
     * usually once per install. The fingerprint default of 3 is set only when no random value is
     * stored and the version is still 0, so any version already stored is kept.
     */
    protected PayControlKeyStore(Context context) {
        this.context = context;
        if (isFirstLaunch()) {
        	CryptoFacade.isSupported(context); //Не проверяем результат, нет необходимости
           	setFirstLaunch(false);
        }
        if (getFingerprintRandom().isEmpty() && getFingerprintVersion() == 0) {
        	setFingerprintVersion(3); //По умолчанию принимаем платежи для любого типа сканера
        }
    }

    protected void setFirstLaunch(boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE).edit();
        editor.putBoolean("PayControlFirstLaunch", value);
        editor.apply();
    }
    
    protected void setFingerprintVersion(int version) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE).edit();
        editor.putInt("fingerprint_version", version);
        editor.apply();
    }
    
    protected String getFingerprintRandom() {
        SharedPreferences prefs = context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE);
        return prefs.getString("fingerprint_random", ""); 
    }    

    protected int getFingerprintVersion() {
        SharedPreferences prefs = context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE);
        return prefs.getInt("fingerprint_version", 0); 
    }    
    
    /**
     * Only version 2 adds a path segment: a random value "abc" gives "/abc", and every other
     * version gives "".
     */
    protected String getFingerprintPath() {
    	if(getFingerprintVersion() == 2)
    		return "/" + getFingerprintRandom();
    	else
    		return "";
    }
    
    private SharedPreferences.Editor getEditor() {
        SharedPreferences prefs = context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE);
        return prefs.edit();
    }
    
    /**
     * Scans getKeyInfos, so after a parse error only the names read before the failing entry are
     * compared.
     */
    protected boolean hasKeyName(String keyName) {
        KeyInfo[] infos = this.getKeyInfos();
        for (KeyInfo info : infos) {
            if (info.getKeyName().equalsIgnoreCase(keyName)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the new numeric id, or -1 when the key has no encrypted value or when some stored
     * entry could not be parsed. Saving a partial list would drop the unread entries.
     */
    protected long addKey(PCKey key) {
        if (key.getEncryptedKeyValue() == null) {
        	return -1;
        }
        
        List<PCKey> keys = loadKeys(true);
        if (keys.size() != storedKeyCount()) {
        	return -1;
        }
        
        int id = nextKeyId(keys);
        key.setKeyId( "" + id );
                
        keys.add(key);
        
        saveKeys(keys);
        
        return id; 
    }
    
    /**
     * The next id is one more than the largest stored id, so ids are not reused: ids "1" and "4"
     * give 5, and an empty list gives 1.
     */
    private int nextKeyId(List<PCKey> keys) {
        int m = 0;
        
        for (PCKey key : keys) {
            int i = CommonUtils.parseSignedInt(key.getKeyId());             
            if (i > m)
                m = i;
        }
        
        return m+1;
    }

    /**
     * The whole array is rewritten on every save. If version 1 is set and no saved key uses a
     * fingerprint, the version changes to 3. That change goes through its own editor, separate
     * from the one that writes the list.
     */
    private void saveKeys(List<PCKey> keys) {
        SharedPreferences.Editor editor = getEditor();
        
        JSONArray array = new JSONArray();
        
        int cntFP = 0;
        
        for (PCKey key : keys) {
            array.put(key.getJson());
            if (key.isWithFingerPrint()) cntFP++;            
        }
        
        //Ни один ключ не учитывает метку пальца
        if (getFingerprintVersion() == 1 && cntFP == 0) {
        	setFingerprintVersion(3);	//Принимаем все типы сканеров
        }
        
        editor.putString("PayControlKeysList", array.toString());
        editor.apply();
    }
    
    /**
     * Returns true only when a key with that id was found and the list was saved without it. It
     * returns false both for an unknown id and for a list that was only partly read.
     */
    protected boolean removeKey(String keyId) {
        List<PCKey> keys = loadKeys(true);
        if (keys.size() != storedKeyCount()) {
        	return false;
        }
        
        int i = indexOfKey(keys, keyId);
        
        if (i != -1) {
            keys.remove(i);
            saveKeys(keys);
        }
        
        return i != -1;
    }
    
    protected long updateKey(PCKey key) {
        return updateKeyImpl(key, false);
    }

    protected long updateKeyEncrypted(PCKey key) {
        return updateKeyImpl(key, true);
    }
    
    /**
     * Returns the index of the updated key, or -1 when there is no match, the list was only partly
     * read, or an encrypted update has no value. The stored entry is changed in place through
     * update, so its position and id stay the same.
     */
    private long updateKeyImpl(PCKey key, boolean changeKeyValue) {
        if (changeKeyValue && key.getEncryptedKeyValue() == null) {
        	return -1;
        }
        
        List<PCKey> keys = loadKeys(true);
        if (keys.size() != storedKeyCount()) {
        	return -1;
        }
        
        int i = indexOfKey(keys, key.getKeyId());
        
        if (i != -1) {
            keys.get(i).update(key, changeKeyValue);
            
            saveKeys(keys);
        }
        
        return i;
    }
    
    protected PCKey findKey(String keyId, boolean includeKeyValue) {
        return findKeyInList(loadKeys(includeKeyValue), keyId);
    }
    
    /**
     * If parsing fails partway, the keys read so far are still returned, and an unreadable list
     * yields an empty one. The callers that save the list refuse a partial one, so no stored key
     * is overwritten.
     */
    private List<PCKey> loadKeys(boolean includeKeyValue) {
        List<PCKey> keys = new ArrayList<PCKey>();
        String value = getPrefs().getString("PayControlKeysList", "[]");
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                
                keys.add(PCKey.parse(obj, includeKeyValue));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return keys;
    }

    /** The number of entries in the stored list, read or not; 0 when the list is unreadable. */
    private int storedKeyCount() {
        try {
            return new JSONArray(getPrefs().getString("PayControlKeysList", "[]")).length();
        }
        catch (Exception e) {
            return 0;
        }
    }

    private PCKey findKeyInList(List<PCKey> keys, String keyId) {
        for (PCKey key : keys) {
            if (key.getKeyId().equalsIgnoreCase(keyId))
                return key;
        }
        return null;
    }
    private int indexOfKey(List<PCKey> keys, String keyId) {
    	int i = 0;
        for (PCKey key : keys) {
            if (key.getKeyId().equalsIgnoreCase(keyId))
                return i;
            ++i;
        }
        return -1;
    }

    /**
     * On a parse error only the entries read before the failure are returned.
     */
    protected KeyInfo[] getKeyInfos() {
        KeyInfo[] keys = new KeyInfo[0];
        int parsed = 0;
        String value = getPrefs().getString("PayControlKeysList", "[]");
        try {
            JSONArray array = new JSONArray(value);
            keys = new KeyInfo[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                
                keys[i] = KeyInfo.parse(obj);
                parsed++;
            }
        }
        catch (Exception e) {
            // When the array itself cannot be parsed, keys is still the empty array, so parsed
            // stays 0 and the result is empty.
            keys = Arrays.copyOf(keys, parsed);
        }
        return keys;
    }
    
    /**
     * Pads to two digits: 7 gives "07", and 12 stays "12".
     */
    protected static String zeroPad(int i) {
        return (i < 10 ? "0" : "") + i;
    }
    
    /**
     * Only the first ten characters are used, so a timestamp with a time part is cut down to its
     * yyyy-MM-dd prefix and returned as dd.MM.yyyy. Null gives "", and an unparseable prefix is
     * returned unchanged after truncation.
     */
    protected static String formatDate(String isoDateStr) {
        if (isoDateStr == null) return "";        
    	if (isoDateStr.length() > 10) isoDateStr = isoDateStr.substring(0, 10);        

 		Date date = null;
 		try {
      	date = new SimpleDateFormat("yyyy-MM-dd").parse(isoDateStr);

      	Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());
        return zeroPad(cal.get(Calendar.DAY_OF_MONTH)) + "." + 
        		zeroPad(cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
 		    
 		} catch (ParseException e) {
 			return isoDateStr;
 		}         
    }
    
    protected SharedPreferences getPrefs() {
        return context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE);
    }
    
    /**
     * Also true when the first stored entry cannot be parsed, because getKeyInfos then returns an
     * empty array.
     */
    protected boolean hasNoKeys() {
        return this.getKeyInfos().length == 0;
    }
    
    /**
     * A missing flag counts as a first launch, and the constructor clears it.
     */
    protected boolean isFirstLaunch() {
        return getPrefs().getBoolean("PayControlFirstLaunch", true);
    }
}
