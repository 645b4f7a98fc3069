/*
 * Base for crypto backends: initialize, encrypt, decrypt and key deletion, all sharing one fair
 * single-permit semaphore.
 */
package com.altatro.paycontrol.sdk;

import java.util.concurrent.Semaphore;

abstract class CryptoProvider {
    protected static Semaphore lock = new Semaphore(1, true);

    protected abstract boolean initialize();
    protected abstract byte[] decrypt(byte[] input);
    protected abstract byte[] encrypt(byte[] input);
    protected abstract boolean deleteKey();
}
