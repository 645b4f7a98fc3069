package com.altatro.paycontrol.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.altatro.paycontrol.sdk.utils.PCISError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the transaction-signing server (not this project's code), which can't be had. It
 * listens on 127.0.0.1 on a free port, started and stopped by whoever uses it, and issues keys:
 * from a user id and a password it makes fresh HMAC and auth keys and writes the key XML that
 * PayControl.importFromXML reads and the key QR code that importFromQRValue reads, both pointing
 * the key's URLs at itself. It keeps transactions made through its own call and answers the JSON
 * requests the SDK posts to jsonrequest_v2 (v1 and the form interface answer 404): it checks the
 * Authorization header and each request's auth_code with the keys it issued, records fingerprint,
 * device, push security token and public key registrations, lists and gives transactions, checks
 * confirmation codes and signatures before marking a transaction confirmed, records declines and
 * invalid-password reports, and answers errors in the SDK's error body with their HTTP status
 * (PCISError.ServiceError). It encodes as the SDK does (CryptoUtils, TlvEncoder, HexCodec), being
 * the other end of the same protocol.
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
    private final Map<String, ServerTransaction> transactions = Collections.synchronizedMap(new LinkedHashMap<>());
    /** What is recorded, one line an event, for whoever runs the server to read. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** The registered fingerprints and public keys, by user id (device and push registrations are logged). */
    private final Map<String, String> fingerprints = new ConcurrentHashMap<>();
    private final Map<String, byte[]> publicKeys = new ConcurrentHashMap<>();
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
        Transaction confirmed = confirmed(transaction);
        int digits = transaction.codeLength >= 0 ? transaction.codeLength : 6;
        for (long s : timeSteps()) {
            byte[] tlv = reason == null ? TlvEncoder.buildTransactionRequest(confirmed, fingerprint, s)
                    : TlvEncoder.buildConfirmation(confirmed, fingerprint, reason, s);
            if (code.equalsIgnoreCase(code(key, tlv, 0)) || code.equals(code(key, tlv, digits))) {
                return true;
            }
        }
        return false;
    }

    /** The time steps a code may have been made in: this one and the one before. */
    private static long[] timeSteps() {
        long step = System.currentTimeMillis() / 1000 / PayControl.INTERVAL_DEFAULT;
        return new long[] {step, step - 1};
    }

    /** The transaction as the SDK confirms it: its text and its user. */
    private static Transaction confirmed(ServerTransaction transaction) {
        Transaction confirmed = new Transaction();
        confirmed.setTransactionText(transaction.text);
        confirmed.setUserId(transaction.userId);
        return confirmed;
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
        byte[] request = readAll(exchange.getRequestBody());
        int status = 404;
        JSONObject answer = new JSONObject();
        if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/jsonrequest_v2")) {
            try {
                answer = answer(new JSONObject(new String(request, StandardCharsets.UTF_8)), request,
                        exchange.getRequestHeaders().getFirst("Authorization"));
                status = 200;
            } catch (Refusal refusal) {
                status = refusal.error.getHttpCode();
                answer = refusal.body();
            } catch (JSONException e) {
                Refusal refusal = new Refusal(PCISError.ServiceError.JSON_REQUEST_INCORRECT);
                status = refusal.error.getHttpCode();
                answer = refusal.body();
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A request the server refuses, with the SDK's error and its HTTP status. */
    private static final class Refusal extends Exception {
        final PCISError.ServiceError error;

        Refusal(PCISError.ServiceError error) {
            super(error.name());
            this.error = error;
        }

        JSONObject body() {
            try {
                return new JSONObject().put("answer", new JSONObject().put("result", new JSONObject()
                        .put("error_code", String.valueOf(error.getValue())).put("error_description", error.name())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private JSONObject answer(JSONObject json, byte[] body, String authorization) throws Refusal, JSONException {
        String type = json.getString("request_type");
        JSONObject request = json.getJSONObject("request");
        String transactionId = request.optString("transaction_id", null);
        ServerTransaction transaction = transactionId == null ? null : transactions.get(transactionId);
        if (transactionId != null && transaction == null) {
            throw new Refusal(PCISError.ServiceError.TRANSACTION_IS_NULL);
        }
        String userId = request.has("user_id") ? request.getString("user_id") : transaction == null ? null : transaction.userId;
        IssuedKey key = userId == null ? null : keys.get(userId);
        if (key == null || (request.has("system_id") && !key.systemId.equals(request.getString("system_id")))) {
            throw new Refusal(PCISError.ServiceError.USER_NOT_FOUND);
        }
        if (authorization == null || !authorization.equalsIgnoreCase(HexCodec.toHex(CryptoUtils.hmacSha256(key.authKey, CryptoUtils.sha256(body))))) {
            throw new Refusal(PCISError.ServiceError.INVALID_HMAC);
        }
        String auth = request.optString("auth_code", null);
        PCKey who = new RegularPCKey();
        who.setSystemId(key.systemId);
        who.setUserId(key.userId);
        JSONObject answer = new JSONObject();
        switch (type) {
            case "reg_fingerprint":
                String fingerprint = request.getString("fingerprint");
                authorize(key, auth, s -> TlvEncoder.buildFingerprintRequest(who, fingerprint, s));
                if (fingerprints.containsKey(userId)) {
                    throw new Refusal(PCISError.ServiceError.FPRINT_IS_NOT_EMPTY);
                }
                fingerprints.put(userId, fingerprint);
                log.add("fingerprint " + fingerprint + " registered for " + userId);
                break;
            case "reg_device":
                String token = request.getString("device_id");
                PushNotificationData push = new PushNotificationData("Huawei".equals(request.optString("device_type"))
                        ? PushNotificationData.ServiceType.HMS : PushNotificationData.ServiceType.Firebase, token);
                authorize(key, auth, s -> TlvEncoder.buildPushNotificationRequest(who, push, s));
                log.add("device " + token + " (" + push.getServiceType() + ") registered for " + userId);
                break;
            case "reg_push_security_token":
                String securityToken = request.getString("push_security_token");
                authorize(key, auth, s -> TlvEncoder.buildPushRegistration(who, securityToken, s));
                log.add("push security token registered for " + userId);
                break;
            case "reg_pubkey":
                String publicKey = request.getString("public_key");
                authorize(key, auth, s -> TlvEncoder.buildPublicKeyRequest(who, publicKey, s));
                publicKeys.put(userId, HexCodec.fromHex(publicKey));
                log.add("public key registered for " + userId);
                break;
            case "get_transactions":
                JSONArray statuses = request.getJSONArray("transaction_status");
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < statuses.length(); i++) {
                    joined.append(i == 0 ? "" : ",").append(statuses.getString(i));
                }
                authorize(key, auth, s -> TlvEncoder.buildTransactionStatus(who, joined.toString(), s));
                JSONArray list = new JSONArray();
                synchronized (transactions) {
                    for (ServerTransaction t : transactions.values()) {
                        if (t.userId.equals(userId) && ("," + joined + ",").contains("," + t.status + ",")) {
                            list.put(t.id);
                        }
                    }
                }
                answer.put("transaction_list", list);
                break;
            case "get_transaction_data":
                authorize(key, auth, s -> TlvEncoder.buildTransactionIdRequest(transactionId, s));
                answer.put("transaction_id", transaction.id).put("system_id", key.systemId).put("user_id", userId)
                        .put("transaction_text", transaction.text).put("confirm_code_length", transaction.codeLength);
                if ("initialized".equals(transaction.status)) {
                    transaction.status = "dataSent";
                }
                break;
            case "confirm_transaction":
                confirm(transaction, request.optString("confirm_code", null), request.optString("signature", null));
                break;
            case "decline_transaction":
                decide(transaction);
                if (!checkDeclineCode(transactionId, request.optString("decline_code", null), fingerprints.get(userId))) {
                    throw new Refusal(PCISError.ServiceError.OTP_IS_NOT_VALID);
                }
                transaction.status = "declined";
                log.add("transaction " + transactionId + " declined: " + request.optString("decline_reason"));
                break;
            case "password_invalid":
                log.add("invalid password reported for " + userId);
                break;
            default:
                throw new Refusal(PCISError.ServiceError.REQUEST_ERROR);
        }
        return new JSONObject().put("answer", answer);
    }

    /** The request's auth_code must be the HMAC, with the auth key, of its TLVs in this time step or the one before. */
    private static void authorize(IssuedKey key, String authCode, java.util.function.LongFunction<byte[]> tlv) throws Refusal {
        if (authCode == null) {
            throw new Refusal(PCISError.ServiceError.AUTH_CODE_IS_NULL);
        }
        for (long s : timeSteps()) {
            if (authCode.equalsIgnoreCase(HexCodec.toHex(CryptoUtils.hmacSha256(key.authKey, tlv.apply(s))))) {
                return;
            }
        }
        throw new Refusal(PCISError.ServiceError.WRONG_AUTH_CODE);
    }

    private static void decide(ServerTransaction transaction) throws Refusal {
        if (!transaction.status.equals("initialized") && !transaction.status.equals("dataSent")) {
            throw new Refusal(PCISError.ServiceError.TRANSACTION_CHECKED);
        }
    }

    /** A code, a signature or both; each must be right before the transaction is confirmed. */
    private void confirm(ServerTransaction transaction, String code, String signature) throws Refusal {
        decide(transaction);
        if (code == null && signature == null) {
            throw new Refusal(PCISError.ServiceError.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL);
        }
        String fingerprint = fingerprints.get(transaction.userId);
        if (code != null && !checkCode(transaction.id, code, fingerprint)) {
            throw new Refusal(PCISError.ServiceError.OTP_IS_NOT_VALID);
        }
        if (signature != null && !checkSignature(transaction, signature, fingerprint)) {
            throw new Refusal(publicKeys.containsKey(transaction.userId)
                    ? PCISError.ServiceError.SIGNATURE_IS_INVALID : PCISError.ServiceError.PUBKEY_IS_EMPTY);
        }
        transaction.status = "confirmed";
        log.add("transaction " + transaction.id + " confirmed" + (signature != null ? " and signed" : ""));
    }

    /** ECDSA over the confirmation TLVs, with the user's registered public key. */
    private boolean checkSignature(ServerTransaction transaction, String signature, String fingerprint) {
        byte[] publicKey = publicKeys.get(transaction.userId);
        byte[] signed = HexCodec.fromHex(signature);
        if (publicKey == null || signed == null) {
            return false;
        }
        Transaction confirmed = confirmed(transaction);
        try {
            PublicKey verifyKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
            for (long s : timeSteps()) {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(verifyKey);
                verifier.update(TlvEncoder.buildTransactionRequest(confirmed, fingerprint, s));
                if (verifier.verify(signed)) {
                    return true;
                }
            }
        } catch (GeneralSecurityException e) {
            return false;
        }
        return false;
    }
}
