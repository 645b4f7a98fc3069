package com.altatro.paycontrol.sdk;

/**
 * An immutable record of a key's name, version and value.
 */
class KeyRecord {
    private String value;
    private int version;
    private String name;

    public KeyRecord(String name, int version, String value) {
        this.value = value;
        this.version = version;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }
}
