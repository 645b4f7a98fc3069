/*
 * Passthrough provider: encrypt and decrypt return the same input array, initialize always
 * succeeds, and deleteKey always reports false.
 */
package com.altatro.paycontrol.sdk;

class NoOpCryptoProvider extends CryptoProvider {

    @Override
    protected boolean initialize() {
        return true;
    }

    @Override
    protected byte[] decrypt(byte[] input) {
        return input;
    }

    @Override
    protected byte[] encrypt(byte[] input) {
        return input;
    }

    @Override
    protected boolean deleteKey() {
        return false;
    }
}
