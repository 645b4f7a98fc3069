package com.altatro.paycontrol.sdk;

import org.json.JSONObject;

/**
 * The id and name of a stored key, as listKeys reports them.
 */
public class KeyInfo {
    private String keyID;
    private String keyName;

    /**
     * Only _id and key_name are read; any other members of the key's JSON are ignored.
     */
    protected static KeyInfo parse(JSONObject keyJSON) {
        KeyInfo info = new KeyInfo();
        info.keyID = CommonUtils.getStringOrNull(keyJSON, "_id");
        info.keyName = CommonUtils.getStringOrNull(keyJSON, "key_name");
        return info;
    }

    public String getKeyID() {
        return keyID;
    }

    public String getKeyName() {
        return keyName;
    }
}
