package com.altatro.paycontrol.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the transaction-signing server (not this project's code), which can't be had. It
 * listens on 127.0.0.1 on a free port, started and stopped by whoever uses it, and issues keys:
 * from a user id and a password it makes fresh HMAC and auth keys and writes the key XML that
 * PayControl.importFromXML reads and the key QR code that importFromQRValue reads, both pointing
 * the key's interactionExternalURL at itself. It encodes as the SDK does (CryptoUtils, HexCodec),
 * being the other end of the same protocol.
 */
public final class SigningServer {
    public static final int FLAG_WITH_FINGERPRINT = 1;

    /** A transaction to confirm, as the server keeps it. */
    public static final class ServerTransaction {
        public final String id;
        public final String userId;
        public final String text;
        public final int codeLength;
        /** "initialized" until the user confirms or declines it. */
        public volatile String status = "initialized";

        ServerTransaction(String id, String userId, String text, int codeLength) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.codeLength = codeLength;
        }
    }

    /** A key the server issued, as it keeps it. */
    public static final class IssuedKey {
        public final String systemId;
        public final String userId;
        public final boolean dss;
        public final int flags;
        public final String expDate;
        final byte[] hmacKey;
        final byte[] authKey;

        IssuedKey(String systemId, String userId, boolean dss, int flags, String expDate, byte[] hmacKey, byte[] authKey) {
            this.systemId = systemId;
            this.userId = userId;
            this.dss = dss;
            this.flags = flags;
            this.expDate = expDate;
            this.hmacKey = hmacKey;
            this.authKey = authKey;
        }

        byte[] keyData() {
            byte[] both = new byte[hmacKey.length + authKey.length];
            System.arraycopy(hmacKey, 0, both, 0, hmacKey.length);
            System.arraycopy(authKey, 0, both, hmacKey.length, authKey.length);
            return both;
        }
    }

    private final SecureRandom random = new SecureRandom();
    /** The keys issued, by user id. */
    private final Map<String, IssuedKey> keys = new ConcurrentHashMap<>();
    /** The transactions made, by id. */
    private final Map<String, ServerTransaction> transactions = new ConcurrentHashMap<>();
    private HttpServer http;

    public SigningServer() {
        // the SDK's crypto runs on this provider, which PayControl registers in the app
        if (Security.getProvider("SC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** Starts listening on 127.0.0.1, on a free port. */
    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** Where the server listens, the keys' interactionExternalURL. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** A fresh key for the user; flags as the key XML and QR code carry them. */
    public IssuedKey issueKey(String userId, boolean dss, int flags) {
        IssuedKey key = new IssuedKey("PC-" + Math.abs(random.nextInt()), userId, dss, flags, "2099-12-31",
                freshKey(), freshKey());
        keys.put(userId, key);
        return key;
    }

    /** The key for importFromXML, encrypted with the password. */
    public String keyXml(IssuedKey key, String password) {
        byte[] encrypted = CryptoUtils.encryptWithPassword(password, key.userId.getBytes(), key.keyData());
        return "<keyData>\n"
                + "  <systemId>" + key.systemId + "</systemId>\n"
                + "  <userId>" + key.userId + "</userId>\n"
                + "  <expDate>" + key.expDate + "</expDate>\n"
                + "  <storeType>" + (key.dss ? "DSS" : "BKS") + "</storeType>\n"
                + "  <withFingerPrint>" + ((key.flags & FLAG_WITH_FINGERPRINT) != 0) + "</withFingerPrint>\n"
                + "  <passPolicy>0</passPolicy>\n"
                + "  <onlineConfirmURL>" + url() + "</onlineConfirmURL>\n"
                + "  <interactionExternalURL>" + url() + "</interactionExternalURL>\n"
                + "  <encryptedKey>" + HexCodec.encodeBase64(encrypted) + "</encryptedKey>\n"
                + "</keyData>";
    }

    /** The key for importFromQRValue: the open key data (201). */
    public String keyQr(IssuedKey key) {
        return "201\n" + key.systemId + "\n" + key.userId + "\n" + (key.dss ? 2 : 1) + "\n"
                + HexCodec.toHex(key.keyData()) + "\n" + key.expDate + "\n" + key.flags + "\n" + url() + "\n" + url();
    }

    /** Makes a transaction for the user to confirm; its code length is -1 when unset. */
    public String createTransaction(String userId, String text, int codeLength) {
        String id = "T" + (100000 + transactions.size() + 1);
        transactions.put(id, new ServerTransaction(id, userId, text, codeLength));
        return id;
    }

    /** The transaction's QR code (203), as Transaction.parseFromQr reads it. */
    public String transactionQr(String id) {
        ServerTransaction transaction = transactions.get(id);
        IssuedKey key = keys.get(transaction.userId);
        return "203\n" + key.systemId + "\n" + transaction.userId + "\n" + id + "\n"
                + (transaction.codeLength < 0 ? "" : String.valueOf(transaction.codeLength)) + "\n" + transaction.text;
    }

    /**
     * Whether the code confirms the transaction: its full code, or its decimal one (of the
     * transaction's length, 6 when unset), made with the user's key in this time step or the one
     * before, with the fingerprint when the key registered one.
     */
    public boolean checkCode(String transactionId, String code, String fingerprint) {
        return matches(transactions.get(transactionId), code, fingerprint, null);
    }

    /** The same for a decline code, made for the reason the SDK declines with. */
    public boolean checkDeclineCode(String transactionId, String code, String fingerprint) {
        return matches(transactions.get(transactionId), code, fingerprint, "not authorized");
    }

    private boolean matches(ServerTransaction transaction, String code, String fingerprint, String reason) {
        if (transaction == null || code == null) {
            return false;
        }
        IssuedKey key = keys.get(transaction.userId);
        Transaction confirmed = new Transaction();
        confirmed.setTransactionText(transaction.text);
        confirmed.setUserId(transaction.userId);
        int digits = transaction.codeLength >= 0 ? transaction.codeLength : 6;
        long step = System.currentTimeMillis() / 1000 / PayControl.INTERVAL_DEFAULT;
        for (long s = step; s >= step - 1; s--) {
            byte[] tlv = reason == null ? TlvEncoder.buildTransactionRequest(confirmed, fingerprint, s)
                    : TlvEncoder.buildConfirmation(confirmed, fingerprint, reason, s);
            if (code.equalsIgnoreCase(code(key, tlv, 0)) || code.equals(code(key, tlv, digits))) {
                return true;
            }
        }
        return false;
    }

    /** The HMAC code, in full (0 digits) or decimal, as the key's kind makes it. */
    private static String code(IssuedKey key, byte[] data, int digits) {
        if (digits == 0 || !key.dss) {
            return CryptoUtils.hmacToString(key.hmacKey, data, digits);
        }
        long[] hmac = new long[1];
        long[] auth = new long[1];
        DssMobileLibraryWrapper.importRawKeys(key.userId.getBytes(), key.userId.length(), key.keyData(), hmac, auth);
        byte[] truncated = new byte[DynamicTruncation.getResultLength(digits, false)];
        DssMobileLibraryWrapper.generateHMAC(hmac[0], data, data.length, digits, truncated);
        DssMobileLibraryWrapper.freeHandle(hmac[0]);
        DssMobileLibraryWrapper.freeHandle(auth[0]);
        return DynamicTruncation.truncate(CommonUtils.reverseBytes(truncated), digits, false);
    }

    /**
     * 32 random bytes. The SDK's padding removal (CryptoUtils.removePadding) would cut a trailing
     * 0x0B off key data, so no key ends with one.
     */
    private byte[] freshKey() {
        byte[] key = new byte[32];
        do {
            random.nextBytes(key);
        } while (key[key.length - 1] == 0x0B);
        return key;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
