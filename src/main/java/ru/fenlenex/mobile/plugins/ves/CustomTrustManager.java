/*
 * Builds an X509TrustManager from the device CA store plus any certificates added through
 * addCertificate. A standard trust manager is rebuilt from that list on every check, and the
 * result of the standard check is used as is. Only when server validation fails does it try the
 * configured SHA-1 fingerprints against the presented chain. Client checks and accepted issuers
 * are delegated to the rebuilt manager with no fallback.
 */
package ru.fenlenex.mobile.plugins.ves;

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

/**
 * Validates against the device CA store plus any added certificates, and on server failure falls
 * back to matching a chain certificate's SHA-1 fingerprint, the certificates below it being signed
 * by it in turn.
 */
public class CustomTrustManager implements X509TrustManager {

    /**
     * Static, so it is shared by all instances; each constructor call appends the device store's
     * certificates to it, and getX509TrustManager reads it on every check.
     */
    private static ArrayList<Certificate> CERTIFICATES;
    /**
     * Each entry is compared with dumpHex output ignoring case, so the expected form is hex byte
     * pairs separated by single spaces.
     */
    private String[] fingerprints;
    private static char[] HEX_CHARS = new char[] {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    CustomTrustManager(String[] fingerprints) {
        this.fingerprints = fingerprints;
        try {
            // A load failure is only printed; the instance is still created and trusts only
            // certificates already in the shared list.
            loadSSLCertificatesFromKeyStore();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the list on first use; since the trust manager is rebuilt per check, a certificate
     * added here affects later checks of every instance.
     */
    public static void addCertificate(Certificate certificate) {
        if (CERTIFICATES == null) CERTIFICATES = new ArrayList<>();
        CERTIFICATES.add(certificate);
    }

    private static void loadSSLCertificatesFromKeyStore() throws GeneralSecurityException, IOException {
        // The Android provider holding system and user-installed CAs; it needs no stream or
        // password to load.
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // The cast assumes every alias in this store is a trusted-certificate entry.
            KeyStore.TrustedCertificateEntry entry = (KeyStore.TrustedCertificateEntry) keyStore.getEntry(alias, null);
            Certificate trustedCertificate = entry.getTrustedCertificate();
            addCertificate(trustedCertificate);
        }
    }

    private static String dumpHex(byte[] data) {
        int n = data.length;
        // A SHA-1 digest is 20 bytes, so the capacity is 59: two hex digits per byte and 19
        // separating spaces. For example, bytes 0x0A, 0xFF give "0A FF".
        StringBuilder sb = new StringBuilder(n * 3 - 1);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX_CHARS[(data[i] >> 4) & 0x0F]);
            sb.append(HEX_CHARS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    private boolean checkCertificates(Certificate[] chain) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            for (String fingerprint : fingerprints) {
                for (Certificate certificate : chain) {
                    // digest() also resets the MessageDigest, so each certificate is hashed on its
                    // own, even though one instance is reused across both loops.
                    sha1.update(certificate.getEncoded());
                    String certificateFingerprint = dumpHex(sha1.digest());
                    // The first fingerprint and certificate pair that matches and passes
                    // signedUpTo accepts the chain; a match that fails the signature walk does not
                    // stop the search.
                    if (certificateFingerprint.equalsIgnoreCase(fingerprint) && signedUpTo(chain, certificate)) return true;
                }
            }
            return false;
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The server proves it holds the key of chain[0] only, so a pinned certificate further up counts
     * only when each certificate below it is signed by the next one.
     */
    private static boolean signedUpTo(Certificate[] chain, Certificate pinned) {
        try {
            // The loop stops at the pinned certificate by reference; when that is chain[0],
            // nothing is verified and the result is true.
            for (int i = 0; chain[i] != pinned; i++) {
                // Each certificate must verify with the public key of the one directly above it;
                // any failure makes the pin count as unmatched.
                chain[i].verify(chain[i + 1].getPublicKey());
            }
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static X509TrustManager getX509TrustManager() throws IOException, GeneralSecurityException {
        // A fresh in-memory store is built on every call, with aliases CA0, CA1 and so on
        // following list order.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        for (int i = 0; i < CERTIFICATES.size(); i++) {
            ks.setCertificateEntry("CA" + i, CERTIFICATES.get(i));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager)trustManager;
            }
        }
        // Callers turn a null result into a CertificateException or an empty issuer list.
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            X509TrustManager defaultTrustManager = getX509TrustManager();
            if (defaultTrustManager == null) throw new CertificateException("No X509TrustManager available");
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            // Never accept the chain when validation could not be completed
            if (e instanceof CertificateException) throw (CertificateException) e;
            throw new CertificateException(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            X509TrustManager defaultTrustManager = getX509TrustManager();
            if (defaultTrustManager == null) throw new CertificateException("No X509TrustManager available");
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (Exception e) {
                // Only when the standard check fails; the original exception is rethrown unless
                // some chain certificate matches a configured fingerprint and signs the ones below.
                if (!checkCertificates(chain)) {
                    // Precise rethrow: the original exception propagates, and a
                    // CertificateException passes through the outer catch unchanged.
                    throw e;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            // Never accept the chain when validation could not be completed
            if (e instanceof CertificateException) throw (CertificateException) e;
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            X509TrustManager defaultTrustManager = getX509TrustManager();
            // An empty array is returned when no X509 manager exists; null is returned only when
            // building the manager throws.
            return (defaultTrustManager == null) ? new X509Certificate[0] : defaultTrustManager.getAcceptedIssuers();
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

}
