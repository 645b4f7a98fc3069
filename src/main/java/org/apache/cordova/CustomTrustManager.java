/*
 * Decides TLS trust by first checking against a platform trust manager built over a static list of
 * CA certificates, and for servers falls back to SHA-1 fingerprint pinning. Each constructor call
 * appends every certificate in the device's AndroidCAStore to that list, which all instances
 * share. checkServerTrusted tries normal validation first; if that throws, it still accepts the
 * chain when one certificate's fingerprint matches a configured one and signatures link it back to
 * the first certificate. checkClientTrusted has no fingerprint fallback.
 */
package org.apache.cordova;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {
    /**
     * Index table for turning each 4-bit half of a byte into an uppercase hex digit.
     */
    private static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private String[] fingerprints;

    /**
     * Static and never cleared, so entries accumulate across instances and calls to
     * addCertificate.
     */
    private static ArrayList<Certificate> CERTIFICATES;

    CustomTrustManager(String[] fingerprints) {
        this.fingerprints = fingerprints;
        //adding the device's trusted CA certificates
        try {
            loadSSLCertificatesFromKeyStore();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    public static void addCertificate(Certificate certificate) {
        if(CERTIFICATES == null) {
            CERTIFICATES = new ArrayList<Certificate>();
        }
        CERTIFICATES.add(certificate);
    }

    private static void loadSSLCertificatesFromKeyStore() throws GeneralSecurityException, IOException {
        // AndroidCAStore holds the device's system and user-installed CAs; it must be loaded
        // before its aliases can be read.
        KeyStore localTrustStore = KeyStore.getInstance("AndroidCAStore");
        localTrustStore.load(null);

        Enumeration<String> keyAliases = localTrustStore.aliases();
        while (keyAliases.hasMoreElements()) {
            String alias = keyAliases.nextElement();
            // The cast assumes every alias in this store is a trusted certificate entry.
            KeyStore.TrustedCertificateEntry entry = (KeyStore.TrustedCertificateEntry) localTrustStore.getEntry(alias, null);
            addCertificate(entry.getTrustedCertificate());
        }
    }


    private static String dumpHex(byte[] bytes) {
        int length = bytes.length;

        // Each byte takes two characters plus one separating space, except the first; for example,
        // two bytes need 2*3-1 = 5 characters.
        StringBuilder buf = new StringBuilder(length * 3 - 1);
        for (int i = 0; i < length; ++i) {
            if (i > 0) {
                buf.append(' ');
            }
            // The mask keeps negative bytes in range: byte 0xFF is -1, and (-1 >> 4) & 0xf = 15,
            // so it prints "FF"; bytes {0x0A, 0xFF} give "0A FF".
            buf.append(HEX_CHARS[(bytes[i] >> 4) & 0xf]).append(HEX_CHARS[bytes[i] & 0xf]);
        }

        return buf.toString();
    }

    private boolean checkCertificates(Certificate[] certificates) {
        try {
            // digest() resets the hasher, so each certificate is hashed on its own, without
            // earlier input.
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            for (String fingerprint : fingerprints) {
                for (Certificate certificate : certificates) {
                    sha1.update(certificate.getEncoded());
                    // A fingerprint must match the space-separated hex form produced by dumpHex,
                    // in either case. The matched certificate must also chain down to the first
                    // one. An empty fingerprint array falls through to false.
                    if (dumpHex(sha1.digest()).equalsIgnoreCase(fingerprint) && signedUpTo(certificates, certificate)) {
                        return true;
                    }
                }
            }
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    // the server proves it holds the first certificate's key, so each one up to the pinned one must
    // be signed by the next
    private static boolean signedUpTo(Certificate[] certificates, Certificate pinned) {
        try {
            for (int i = 0; certificates[i] != pinned; ++i) {
                // If the pinned certificate is at index 2, this verifies certificate 0 with key 1
                // and certificate 1 with key 2; if it is at index 0, nothing is checked and the
                // result is true.
                certificates[i].verify(certificates[i + 1].getPublicKey());
            }
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Builds a fresh key store on every call, storing the certificates under aliases "CA0", "CA1"
     * and so on. The first X509 manager the factory produces is returned.
     */
    private static X509TrustManager getX509TrustManager() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        for(int i = 0; i < CERTIFICATES.size(); i++){
            keyStore.setCertificateEntry("CA" + i, CERTIFICATES.get(i));
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            X509TrustManager x509TrustManager = getX509TrustManager();
            if (x509TrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }

            x509TrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // a rejected certificate must reach the caller
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            // Only key store or factory failures reach here, because CertificateException, itself
            // a GeneralSecurityException, is caught first.
            throw new CertificateException(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            X509TrustManager x509TrustManager = getX509TrustManager();
            if (x509TrustManager == null) {
                // With no platform manager, the configured fingerprints alone decide.
                if (!checkCertificates(chain)) {
                    throw new CertificateException("No X509TrustManager available");
                }
                return;
            }

            try { //  see if the normal authentication works
                x509TrustManager.checkServerTrusted(chain, authType);
            } catch (Exception e) { // if it fails, check fingerprints
                if (!checkCertificates(chain)) {
                    throw(e);
                }
            }
        } catch (CertificateException e) {
            // a rejected certificate must reach the caller
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            // If the trust manager could not be built, a fingerprint match still accepts the
            // chain.
            if (!checkCertificates(chain)) {
                throw new CertificateException(e);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            X509TrustManager x509TrustManager = getX509TrustManager();
            // Returns an empty array when no manager exists, but null when building it fails.
            if(x509TrustManager == null) return new X509Certificate[0];

            return x509TrustManager.getAcceptedIssuers();
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }

        return null;
    }
}
