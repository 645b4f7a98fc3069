package com.altatro.paycontrol.sdk;

/**
 * <p> A class for Internal use. </p>
 * A {@link HandleCache} entry: key bytes or a native handle, and the time it was last touched.
 */
class HandleEntry {
    private final byte[] data;
    private final long longValue;
    /**
     * Starts at creation time and is replaced by touch(), so it records the last use.
     */
    private long timestamp = System.currentTimeMillis();

    HandleEntry(byte[] data) {
        this.data = data;
        this.longValue = 0;
    }

    /**
     * Handle entries carry null data, and byte entries carry handle 0.
     */
    HandleEntry(long longValue) {
        this.data = null;
        this.longValue = longValue;
    }

    byte[] getData() {
        return data;
    }

    long getLongValue() {
        return longValue;
    }

    long getTimestamp() {
        return timestamp;
    }

    void touch(long time) {
        timestamp = time;
    }
}
