package com.jaldaro.mirpaysdk.client;

/**
 * Internal file, used for transmiting version info
 */
public interface Version {
    /**
     * Major part of the transmitted version; MINOR follows it.
     */
    int MAJOR = 1;
    int MINOR = 0;
}
