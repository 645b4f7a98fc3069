/*
 * Builds requests for key-bound operations (transaction lists and details, confirm and decline,
 * fingerprint, public key, device and push token registration, and password failure) and delivers
 * each outcome to a ResponseCallback as a ResponseItem. Each public method fills a Bundle of
 * fields, or answers at once with a key-handle failure, then calls sendRequest, which runs
 * tryRequest on an AsyncTask once connectivity is confirmed. tryRequest first posts a JSON body to
 * the jsonrequest_v2 endpoint and then to jsonrequest_v1. It falls back to a plain form request on
 * the method path only when the JSON endpoints answer 404. One redirect is followed through the
 * Location header, and it is refused if it would leave https. Success bodies become a String[] for
 * transaction lists or a Transaction for transaction data, and failures become PCISError values.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.altatro.paycontrol.sdk.utils.PCISError;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only state is the Context; runTask uses it both as a guard and for the connectivity check,
 * so a provider built with a null context silently drops every request without calling back.
 */
class NetworkProvider {

    public enum RequestEnum {

        METHOD_REGISTER_FINGERPRINT("reg_fingerprint/"),
        METHOD_REGISTER_PUBLIC_KEY("reg_pubkey/"),
        METHOD_GET_TRANSACTIONS("get_transactions/"),
        METHOD_GET_TRANSACTION_DATA("get_transaction_data/"),
        METHOD_CONFIRM_TRANSACTION("confirm_transaction/"),
        METHOD_REGISTER_DEVICE("reg_device/"),
        METHOD_DECLINE_TRANSACTION("decline_transaction/"),
        METHOD_INVALID_PASSWORD("password_invalid/"),
        METHOD_REG_PUSH_SECURITY_TOKEN("reg_push_security_token/"),
        METHOD_TEST("post.php"),
        METHOD_NONE(""),
        /**
         * The JSON endpoints have no trailing slash. When tryRequest later builds a method path on
         * top of a redirect location ending in one of these, the text to strip is
         * "jsonrequest_v2/", matching its replaceAll calls.
         */
        JSON_REQUEST_V1("jsonrequest_v1"),
        JSON_REQUEST_V2("jsonrequest_v2");

        private final String requestId;
        RequestEnum(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }

        /**
         * Used as request_type in the JSON body, so "get_transactions/" becomes
         * "get_transactions"; every slash is removed, not just the last.
         */
        public String getRequestIdForJSON() {
            return getRequestId().replace("/", "");
        }
    }

    private Context context;

    public NetworkProvider(Context context, PayControl payControl) {
        this.context = context;
    }

    /**
     * transaction_status is carried as one string: the form path sends it unchanged, while
     * buildJsonBody splits it on commas into a JSON array. The auth code is still computed over
     * the unsplit string.
     */
    public void getTransactions(PCKey key, String transaction_status, long unixSeconds, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            bundle.putString("user_id", key.getUserId());
            bundle.putString("transaction_status", transaction_status);
            bundle.putString("auth_code", key.calculateAuthCodeForGetTransactions(transaction_status, unixSeconds));
            // Kflags goes to every request so buildJsonBody can decide, for version 2, whether
            // device info and event data are attached; logParams leaves it out of the logs.
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_GET_TRANSACTIONS, false, bundle, deviceInfo, key, responseCallback);
        }
        else {
            // With an invalid key handle the failure is delivered synchronously on the caller's
            // thread, before any connectivity check or background task, so callers must handle
            // callbacks that arrive both inline and later.
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    /**
     * A fingerprint that the server already holds comes back as HTTP 400 with error code 247,
     * which parseJsonError and buildError both turn into PCIS_ERROR_FINGERPRINT_ALREADY_SET
     * instead of a generic server error.
     */
    public void registerFingerprint(PCKey key, String fingerprint, long unixSeconds, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            bundle.putString("system_id", key.getSystemId());
            bundle.putString("user_id", key.getUserId());
            bundle.putString("fingerprint", fingerprint);
            bundle.putString("auth_code", key.calculateAuthCodeForFingerPrint(fingerprint, unixSeconds));
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_REGISTER_FINGERPRINT, false, bundle, deviceInfo, key, responseCallback);
        }
        else {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    /**
     * device_type is fixed to "Android" here, whereas registerDevice chooses between "Huawei" and
     * "Android" from the push service type. The hex secret is both sent and covered by the auth
     * code.
     */
    public void regPushSecurityToken(PCKey key, String secretKeyHex, long unixSeconds, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            bundle.putString("system_id", key.getSystemId());
            bundle.putString("user_id", key.getUserId());
            bundle.putString("device_type", "Android");
            bundle.putString("push_security_token", secretKeyHex);
            bundle.putString("auth_code", key.calculateAuthCodeForRegPushSecurityToken(secretKeyHex, unixSeconds));
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_REG_PUSH_SECURITY_TOKEN, false, bundle, deviceInfo, key, responseCallback);
        }
        else {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    public void registerPublicKey(PCKey key, long unixSeconds, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            // The public key is hex-encoded once, and that same string is both sent and fed to the
            // auth code calculation, so the value the server checks is exactly the text it
            // receives.
            String hexPublicKey = HexCodec.toHex(key.getPublicKey());
            bundle.putString("public_key", hexPublicKey);
            bundle.putString("system_id", key.getSystemId());
            bundle.putString("user_id", key.getUserId());
            bundle.putString("auth_code", key.calculateAuthCodeForPublicKey(hexPublicKey, unixSeconds));
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_REGISTER_PUBLIC_KEY, false, bundle, deviceInfo, key, responseCallback);
        } else {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    /**
     * This is identical to confirmTransaction except that it targets the key's online-confirm URL
     * instead of the interaction URL. There is no auth_code field; for JSON version 2 the request
     * is signed through the Authorization header instead.
     */
    public void confirmTransactionOnline(PCKey key, String transactionId, String result, String signature, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            bundle.putString("transaction_id", transactionId);
            // A null result or signature leaves the field out of the Bundle entirely.
            // buildJsonBody tests containsKey, so the JSON request then lacks the key rather than
            // carrying a null.
            if(result != null)
                bundle.putString("confirm_code", result);
            if(signature != null)
                bundle.putString("signature", signature);
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getOnlineConfirmURL(), RequestEnum.METHOD_CONFIRM_TRANSACTION, false, bundle, deviceInfo, key, responseCallback);
        } else {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    /**
     * On success the callback receives a Transaction parsed from the body rather than raw text; a
     * body that fails to parse is reported as RequestFail.
     */
    public void getTransactionData(PCKey key, String transaction_id, long unixSeconds, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            bundle.putString("transaction_id", transaction_id);
            bundle.putString("auth_code", key.calculateAuthCodeForGetTransactionData(transaction_id, unixSeconds));
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_GET_TRANSACTION_DATA, false, bundle, deviceInfo, key, responseCallback);
        }
        else {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    public void declineTransactionOnline(PCKey key, String transaction_id, String decline_code, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            bundle.putString("transaction_id", transaction_id);
            // The decline reason is a fixed text; only decline_code comes from the caller.
            bundle.putString("decline_reason", "not authorized");
            bundle.putString("decline_code", decline_code);
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getOnlineConfirmURL(), RequestEnum.METHOD_DECLINE_TRANSACTION, false, bundle, deviceInfo, key, responseCallback);
        }
        else {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    /**
     * This uses the interaction URL, the same base as the other non-online operations, and
     * otherwise mirrors confirmTransactionOnline field for field.
     */
    public void confirmTransaction(PCKey key, String transactionId, String result, String signature, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            bundle.putString("transaction_id", transactionId);
            if(result != null)
                bundle.putString("confirm_code", result);
            if(signature != null)
                bundle.putString("signature", signature);
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_CONFIRM_TRANSACTION, false, bundle, deviceInfo, key, responseCallback);
        } else {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    /**
     * Unlike the other operations, this one skips the key-handle check and carries no auth_code
     * field, so the request is always handed to sendRequest.
     */
    public void invalidPassword(PCKey key, long unixSeconds, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", key.getUserId());
        bundle.putString("system_id", key.getSystemId());
        bundle.putInt("Kflags", key.getKeyFlags());
        sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_INVALID_PASSWORD, false, bundle, deviceInfo, key, responseCallback);
    }

    /**
     * This mirrors declineTransactionOnline but sends to the interaction URL.
     */
    public void declineTransaction(PCKey key, String transaction_id, String decline_code, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        if (key.hasValidHandle()) {
            Bundle bundle = new Bundle();
            bundle.putString("transaction_id", transaction_id);
            bundle.putString("decline_reason", "not authorized");
            bundle.putString("decline_code", decline_code);
            bundle.putInt("Kflags", key.getKeyFlags());
            sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_DECLINE_TRANSACTION, false, bundle, deviceInfo, key, responseCallback);
        } else {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
    }

    /**
     * Turns a failed JSON response into a PCISError. A null body means nothing was read, so the
     * message is the standard server-not-available text with detail code -1. Otherwise
     * error_description and error_code are taken from answer.result, and the HTTP status is kept
     * as the primary code.
     */
    private PCISError parseJsonError(RequestEnum request, int errorCode, String result) {
        PCISError error;
        if (result == null) {
            String error_description = new PCISError(PCISError.PCIS_ERROR_SERVER_NOT_AVAILABLE).getMessage();
            error = new PCISError(errorCode, -1, error_description);
        }
        else {
            String error_description = "";
            String error_code = "";
            try {
                // parseJsonPath skips missing levels. A body like
                // {"error_code":"5","error_description":"x"} without an "answer" wrapper is
                // therefore still read at the top level.
                JSONObject jsonObject = parseJsonPath(result, "answer", "result");
                error_description = jsonObject.getString("error_description");
                error_code = jsonObject.getString("error_code");
                PCLog.logDebug("Network", "parseJsonError::response = " + error_description);
            } catch (Exception e) {
            }
            if (request == RequestEnum.METHOD_REGISTER_FINGERPRINT && errorCode == HttpURLConnection.HTTP_BAD_REQUEST && CommonUtils.parseSignedInt(error_code) == 247) {
                error = new PCISError(PCISError.PCIS_ERROR_FINGERPRINT_ALREADY_SET);
            } else {
                error = new PCISError(errorCode, CommonUtils.parseSignedInt(error_code), error_description);
            }
        }
        return error;
    }

    public void registerDevice(PCKey key, PushNotificationData pushNotificationData, long unixSeconds, DeviceInfo deviceInfo, ResponseCallback responseCallback) {
        // The checks run in a fixed order. A push token equal, ignoring case, to the one already
        // registered on the key is refused first, even if the handle is invalid. A missing
        // interaction URL is caught here, before any task is started.
        if (key.getRegisteredPushToken() != null && key.getRegisteredPushToken().equalsIgnoreCase(pushNotificationData.getToken())) {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_PUSH_TOKEN_ALREADY_REGISTERED));
            responseCallback.onResponse(responseItem);
        }
        else if (!key.hasValidHandle()) {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_KEY_HANDLE_INVALID));
            responseCallback.onResponse(responseItem);
        }
        else if (key.getInteractionExternalURL() == null || key.getInteractionExternalURL().isEmpty()) {
            ResponseItem responseItem = ResponseItem.createFailure();
            responseItem.setData(new PCISError(PCISError.PCIS_ERROR_URL_NOT_FOUND));
            responseCallback.onResponse(responseItem);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("system_id", key.getSystemId());
            bundle.putString("user_id", key.getUserId());
            // device_type is "Huawei" only for HMS tokens; every other service type is reported as
            // "Android". device_id carries the push token itself.
            bundle.putString("device_type", pushNotificationData.getServiceType() == PushNotificationData.ServiceType.HMS ? "Huawei" : "Android");
            bundle.putString("device_id", pushNotificationData.getToken());
            bundle.putInt("Kflags", key.getKeyFlags());
            bundle.putString("auth_code", key.calculateAuthCodeForRegistrationDevice(pushNotificationData, unixSeconds));
            sendRequest(key.getInteractionExternalURL(), RequestEnum.METHOD_REGISTER_DEVICE, false, bundle, deviceInfo, key, responseCallback);
        }
    }

    private static boolean isValidUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            url.toURI();
            return true;
        } catch (MalformedURLException e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Form POST used only after the JSON endpoints answered 404. The body is the unencoded
     * "key=value&key=value" text from encodeParams(params, true).
     */
    private ServerResponse postForm(final String url, Bundle params) throws IOException {

        HttpURLConnection con = openConnection(url, "POST");
        DataOutputStream output = new DataOutputStream(con.getOutputStream());
        output.writeBytes(encodeParams(params, true));
        output.flush();
        output.close();

        // If reading the status throws, the request is treated as 401. That makes readBody use the
        // error stream and sends callers down their failure branch instead of leaving the code
        // undefined.
        int responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        try {
            //time consuming operation
            responseCode = con.getResponseCode();
        } catch (Exception e) {
        }

        PCLog.logInfo("Network", "Sending 'POST' request to URL : " + url);
        PCLog.logInfo("Network", "Post parameters : " + encodeParams(params, true));
        PCLog.logInfo("Network", "Response Code : " + responseCode);
        PCLog.logInfo("Network", "Response location : " + con.getHeaderField("location"));

        String result = readBody(con, responseCode);

        // The Location header is kept with the body and status so that tryRequest can report a
        // redirect whose target sendRequest then follows.
        return new ServerResponse(result, responseCode, con.getHeaderField("location"));
    }

    /**
     * Only one redirect is followed. The second tryRequest runs with checkVersion set, and if it
     * answers with yet another Redirect, that item reaches the callback as is, with the location
     * string as its data.
     */
    private void sendRequest(final String url, final RequestEnum re, final boolean sendAsGet, final Bundle params, final DeviceInfo deviceInfo, final PCKey key, final ResponseCallback responseCallback) {
        runTask(new ResponseTask() {
            @Override
            public void run() {
                ResponseItem responseItem = tryRequest(url, re, sendAsGet, params, deviceInfo, key, false);
                PCLog.logInfo("NetworkProvider", "respons type = " + responseItem.getResponceEnum());
                if (responseItem.getResponceEnum() == ResponseItem.ResponceEnum.Redirect) {
                    // For a Redirect item the data is the Location header string set by
                    // sendJsonRequest or tryRequest.
                    String location = responseItem.getData().toString();
                    // A switch from https to anything else is refused and reported as
                    // URL_NOT_FOUND, so the same fields and auth code are never posted to a
                    // non-https target.
                    if (leavesHttps(url, location)) {
                        PCLog.logError("Network", "Redirect from https to non-https location refused");
                        responseItem = ResponseItem.createFailure();
                        responseItem.setData(new PCISError(PCISError.PCIS_ERROR_URL_NOT_FOUND));
                    } else {
                        // checkVersion makes sendJsonRequest post to the location exactly as
                        // given. It uses version 2 only when the location contains
                        // "jsonrequest_v2", and version 1 otherwise.
                        responseItem = tryRequest(location, re, sendAsGet, params, deviceInfo, key, true);
                    }
                }
                setResponse(responseItem);
            }
        }, responseCallback);
    }

    private static boolean leavesHttps(String from, String to) {
        return from != null && from.regionMatches(true, 0, "https:", 0, 6)
                && (to == null || !to.regionMatches(true, 0, "https:", 0, 6));
    }

    /**
     * Produces, for example,
     * {"$schema":"paycontrol-request-schema-v2.json","request_version":2,"request_type":"get_transactions","request":{...}}.
     * Inside "request", each known field is copied only if the Bundle has it, so one method can be
     * added without touching the others.
     */
    private String buildJsonBody(RequestEnum re, Bundle params, DeviceInfo deviceInfo, int requestVersion) {
        JSONObject json = new JSONObject();
        try {
            json.put("$schema", String.format("paycontrol-request-schema-v%d.json", requestVersion));
            json.put("request_version", requestVersion);
            json.put("request_type", re.getRequestIdForJSON());
            JSONObject jsonRequest = new JSONObject();
            if (params.containsKey("system_id")) jsonRequest.put("system_id", params.getString("system_id"));
            if (params.containsKey("user_id")) jsonRequest.put("user_id", params.getString("user_id"));
            if (params.containsKey("fingerprint")) jsonRequest.put("fingerprint", params.getString("fingerprint"));
            if (params.containsKey("device_type")) jsonRequest.put("device_type", params.getString("device_type"));
            if (params.containsKey("device_id")) jsonRequest.put("device_id", params.getString("device_id"));
            if (params.containsKey("push_security_token")) jsonRequest.put("push_security_token", params.getString("push_security_token"));
            if (params.containsKey("public_key")) jsonRequest.put("public_key", params.getString("public_key"));
            if (params.containsKey("transaction_status")) {
                // "1,2" becomes ["1","2"]. An empty status string yields [""], because
                // String.split returns the whole input when there is no delimiter.
                String[] tt = params.getString("transaction_status").split(",");
                JSONArray ja = new JSONArray();
                for (int i = 0; i < tt.length; i++) {
                    ja.put(tt[i]);
                }
                jsonRequest.put("transaction_status", ja);
            }
            if (params.containsKey("auth_code")) jsonRequest.put("auth_code", params.getString("auth_code"));
            if (params.containsKey("transaction_id")) jsonRequest.put("transaction_id", params.getString("transaction_id"));
            if (params.containsKey("confirm_code")) jsonRequest.put("confirm_code", params.getString("confirm_code"));
            if (params.containsKey("signature")) jsonRequest.put("signature", params.getString("signature"));
            if (params.containsKey("decline_code")) jsonRequest.put("decline_code", params.getString("decline_code"));
            if (params.containsKey("decline_reason")) jsonRequest.put("decline_reason", params.getString("decline_reason"));
            // Device and event data go only into version 2 bodies, and only when the key's flags
            // ask for them. Version 1 bodies never include them.
            if (requestVersion == 2) {
                int Kflags = params.getInt("Kflags");
                if (PCKey.isCollectDeviceInfo(Kflags)) jsonRequest.put("device_info", deviceInfo.buildDeviceJson(Kflags));
                if (PCKey.isCollectEvents(Kflags)) jsonRequest.put("event", deviceInfo.buildEventJson());
            }
            json.put("request", jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toUtf8(json.toString());
    }

    /**
     * Counts a network as available when it is connected or still connecting. If the lookup itself
     * throws, the request is attempted anyway and any real network problem surfaces as a failed
     * response.
     */
    private boolean isNetworkAvailable(){
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo oNetInfo = manager.getActiveNetworkInfo();
            if (oNetInfo != null && oNetInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return true;
        }
    }

    private String toUtf8(String src) {
        try {
            return new String(src.getBytes(), "UTF-8");
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * Tries JSON version 2, then version 1, stepping down only on 404 or when no response was
     * obtained. Version 2 posts to base+"jsonrequest_v2" with an Authorization header; version 1
     * posts to base+"jsonrequest_v1" without one. A final 404 returns JsonNotSupported, which
     * makes tryRequest use the form protocol.
     */
    private ResponseItem sendJsonRequest(final String url, final RequestEnum re, final Bundle params, final DeviceInfo deviceInfo, final PCKey key, final boolean checkVersion) {
        ResponseItem responceItem = new ResponseItem();
        ServerResponse serverResponse = null;
        int requestVersion = 2;
        logParams(params);
        PCLog.logInfo("Network", "request = " + re);
        if (checkVersion && !url.contains(RequestEnum.JSON_REQUEST_V2.getRequestId()))
            requestVersion = 1;
        // Try the newest JSON protocol first and step down while the endpoint answers 404
        while (requestVersion > 0) {
            try {
                // serverResponse is not cleared between attempts. If version 2 answers 404 and
                // version 1 then throws, the kept 404 still ends in JsonNotSupported. If both
                // attempts throw, it stays null and reaches the failure branch.
                serverResponse = postJson(checkVersion ? url : buildUrl(url, requestVersion == 2 ? RequestEnum.JSON_REQUEST_V2 : RequestEnum.JSON_REQUEST_V1), buildJsonBody(re, params, deviceInfo, requestVersion), requestVersion == 2 ? key : null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PCLog.logInfo("Network", "response result response = " + serverResponse + ", response code = " + (serverResponse == null ? 0 : serverResponse.getResponseCode()) + ", version = " + requestVersion);
            if (serverResponse != null && serverResponse.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND)
                break;
            --requestVersion;
        }
        if (serverResponse != null && serverResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            responceItem.setResponceEnum(ResponseItem.ResponceEnum.JsonNotSupported);
            return responceItem;
        }
        // Statuses 200 through 299 count as handled, and so do 301, 302, 303, 307 and 308, which
        // are redirects. 300, 304 and everything from 400 up fall into the failure branch at the
        // end.
        if (serverResponse != null && serverResponse.getResponseCode() >= HttpURLConnection.HTTP_OK && (serverResponse.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || serverResponse.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER || serverResponse.getResponseCode() == 307 || serverResponse.getResponseCode() == 308)) {
            if (serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || serverResponse.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER || serverResponse.getResponseCode() == 307 || serverResponse.getResponseCode() == 308) {
                PCLog.logInfo("Network", "response json redirect");
                // A redirect without a usable Location cannot be followed, so it becomes a failure
                // built from whatever body came with it.
                if (serverResponse.getLocation() != null && !serverResponse.getLocation().isEmpty()) {
                    responceItem.setResponceEnum(ResponseItem.ResponceEnum.Redirect);
                    responceItem.setData(serverResponse.getLocation());
                    return responceItem;
                } else {
                    String result = serverResponse.getBody();
                    responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
                    responceItem.setData(parseJsonError(re, serverResponse.getResponseCode(), result));
                    return responceItem;
                }
            } else {
                String result = serverResponse.getBody();
                PCLog.logInfo("Network", "response json result = " + result);
                responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestSuccess);
                // Only the two read operations carry a payload. Every other request type succeeds
                // with no data set.
                switch (re) {
                case METHOD_GET_TRANSACTIONS:
                    String[] transactions = new String[]{};
                    try {
                        // The list is read from answer.transaction_list. A missing or JSON-null
                        // list gives an empty array, while a body that is not JSON turns the
                        // success into a RequestFail.
                        JSONObject jsonObject = parseJsonPath(result, "answer");
                        PCLog.logDebug("Network", "METHOD_GET_TRANSACTIONS");
                        if(jsonObject.has("transaction_list") && !jsonObject.isNull("transaction_list")){
                            JSONArray jsonArray = jsonObject.getJSONArray("transaction_list");
                            transactions = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                transactions[i] = jsonArray.getString(i);
                                PCLog.logDebug("Network", transactions[i]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
                        responceItem.setData(parseJsonError(re, serverResponse.getResponseCode(), result));
                        return responceItem;
                    }
                    responceItem.setData(transactions);
                    break;
                case METHOD_GET_TRANSACTION_DATA:
                    Transaction transaction = new Transaction();
                    // Transaction reports success by returning the ERR_OK id; any other value
                    // means the JSON lacked what it needs, and the response is handled as a
                    // failure.
                    if (ScanResultEnum.ERR_OK.id != transaction.parseFromJsonResponse(result)) {
                        PCLog.logError("Network", "Parse transaction data failed");
                        responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
                        responceItem.setData(parseJsonError(re, serverResponse.getResponseCode(), serverResponse.getBody()));
                        return responceItem;
                    }
                    responceItem.setData(transaction);
                    break;
                }
                return responceItem;
            }
        } else {
            String result = serverResponse != null ? serverResponse.getBody() : null;
            PCLog.logInfo("Network", "response result fail = " + result);
            responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
            // With no response at all, the error is reported under HTTP 404 with a null body,
            // which parseJsonError turns into the server-not-available message.
            responceItem.setData(parseJsonError(re, serverResponse != null ? serverResponse.getResponseCode() : HttpURLConnection.HTTP_NOT_FOUND, result));
            return responceItem;
        }
    }

    /**
     * Each attempt, including the one after a redirect, first renews the event id, so the two
     * attempts carry different event ids. The form protocol is used only when sendJsonRequest
     * reports JsonNotSupported.
     */
    private ResponseItem tryRequest(final String url, final RequestEnum re, final boolean sendAsGet, final Bundle params, final DeviceInfo deviceInfo, final PCKey key, final boolean checkVersion) {
        ResponseItem responceItem = new ResponseItem();
        deviceInfo.renewEventId();
        if (url == null || url.isEmpty()) {
            responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
            responceItem.setData(new PCISError(PCISError.PCIS_ERROR_URL_NOT_FOUND));
            return responceItem;
        }
        responceItem = sendJsonRequest(url, re, params, deviceInfo, key, checkVersion);
        if (responceItem.getResponceEnum() != ResponseItem.ResponceEnum.JsonNotSupported) return responceItem;
        logParams(params);
        String sendURL = buildUrl(url, re);
        if (checkVersion) {
            sendURL = sendURL.replaceAll(RequestEnum.JSON_REQUEST_V1.getRequestId() + "/", "");
            sendURL = sendURL.replaceAll(RequestEnum.JSON_REQUEST_V2.getRequestId() + "/", "");
        }
        ServerResponse serverResponse = null;
        try {
            // Every public method passes sendAsGet as false, so the form fallback is reached as a
            // POST.
            serverResponse = sendAsGet ? getForm(sendURL, params) : postForm(sendURL, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PCLog.logInfo("Network", "response result response = " + serverResponse + ", response code = " + (serverResponse == null ? 0 : serverResponse.getResponseCode()));
        if (serverResponse != null && serverResponse.getResponseCode() >= HttpURLConnection.HTTP_OK && (serverResponse.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || serverResponse.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER || serverResponse.getResponseCode() == 307 || serverResponse.getResponseCode() == 308)) {
            if (serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || serverResponse.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || serverResponse.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER || serverResponse.getResponseCode() == 307 || serverResponse.getResponseCode() == 308) {
                PCLog.logInfo("Network", "response redirect");
                if (serverResponse.getLocation() != null && !serverResponse.getLocation().isEmpty()) {
                    responceItem.setResponceEnum(ResponseItem.ResponceEnum.Redirect);
                    responceItem.setData(serverResponse.getLocation());
                    return responceItem;
                } else {
                    String result = serverResponse.getBody();
                    responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
                    responceItem.setData(parseJsonError(re, serverResponse.getResponseCode(), result));
                    return responceItem;
                }
            } else {
                String result = serverResponse.getBody();
                PCLog.logInfo("Network", "response result = " + result);
                responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestSuccess);
                switch (re) {
                case METHOD_GET_TRANSACTIONS:
                    // The form protocol returns one transaction per line. A carriage return
                    // anywhere selects "\r\n" as the separator, so "a\r\nb" gives ["a","b"]. An
                    // empty body gives an empty array, and a trailing newline adds no empty entry.
                    if (result.isEmpty()) {
                        responceItem.setData(new String[]{});
                    } else {
                        String delimiter = "\n";
                        if (result.indexOf('\r') >= 0) delimiter = "\r\n";
                        responceItem.setData(result.split(delimiter));
                    }
                    break;
                case METHOD_GET_TRANSACTION_DATA:
                    Transaction transaction = new Transaction();
                    if (ScanResultEnum.ERR_OK.id != transaction.parseFromResponse(result)) {
                        PCLog.logError("Network", "Parse transaction data failed");
                        responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
                        // Form-protocol errors are plain text, so buildError is used here instead
                        // of parseJsonError.
                        responceItem.setData(buildError(re, serverResponse.getResponseCode(), serverResponse.getBody()));
                        return responceItem;
                    }
                    responceItem.setData(transaction);
                    break;
                }
                return responceItem;
            }
        } else {
            String result = serverResponse != null ? serverResponse.getBody() : null;
            PCLog.logInfo("Network", "response result = " + result);
            responceItem.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
            responceItem.setData(buildError(re, serverResponse != null ? serverResponse.getResponseCode() : HttpURLConnection.HTTP_NOT_FOUND, result));
            return responceItem;
        }
    }

    /**
     * Interprets a plain-text body as a signed error code, keeping the body as the message and the
     * HTTP status as the primary code. Code 247 on a 400 for fingerprint registration becomes
     * FINGERPRINT_ALREADY_SET, and a null body gives the server-not-available message with detail
     * -1.
     */
    private PCISError buildError(RequestEnum re, int errorCode, String result) {
        return result == null ? new PCISError(errorCode, -1, new PCISError(PCISError.PCIS_ERROR_SERVER_NOT_AVAILABLE).getMessage())
                : (re == RequestEnum.METHOD_REGISTER_FINGERPRINT && errorCode == HttpURLConnection.HTTP_BAD_REQUEST && CommonUtils.parseSignedInt(result) == 247) ?
                new PCISError(PCISError.PCIS_ERROR_FINGERPRINT_ALREADY_SET)
                :
                new PCISError(errorCode, CommonUtils.parseSignedInt(result), result);
    }

    /**
     * Descends one key at a time and quietly skips keys that are missing or null, so it returns
     * the deepest object reached. With path ("answer","result") on {"answer":{}} it returns the
     * empty answer object. A key holding a non-object value throws.
     */
    protected static JSONObject parseJsonPath(String json, String... path) throws Exception {
        JSONObject res = new JSONObject(json);
        for (String s : path) {
            if (res.has(s) && !res.isNull(s))
                res = res.getJSONObject(s);
        }
        return res;
    }

    private String buildUrl(String url, RequestEnum requestId) {
        final String httpString = "http://";
        if (!url.startsWith("http")) {
            url = httpString + url;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        if (!isValidUrl(url)) return null;
        if (requestId == null) return url;
        return url + requestId.getRequestId();
    }

    /**
     * Acts only on API levels JELLY_BEAN through KITKAT. It installs a TLSv1.2 context as the
     * process-wide default SSLContext and HTTPS socket factory, using the platform's default trust
     * anchors. It runs again for every https connection, and any failure is printed and ignored.
     */
    protected static void forceTls12() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                PCLog.logInfo("Network", "Forcing to use TLSv1.2");
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // init TrustManagerFactory
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the system's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManager = trustManagerFactory.getTrustManagers();
                sslContext.init(new KeyManager[0], trustManager, new SecureRandom());
                SSLContext.setDefault(sslContext);
                HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(sslContext));
                PCLog.logInfo("Network", "TLSv1.2 forced");
            } else {
                PCLog.logInfo("Network", "No need to force TLSv1.2");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    protected static HttpURLConnection openConnection(String url, String method_name) throws IOException {
        // The https check is case-sensitive, so only a lowercase "https" prefix triggers the TLS
        // setup and the HttpsURLConnection cast.
        boolean secure = url.startsWith("https");
        URL obj = new URL(url);
        HttpURLConnection connection;
        if (secure) {
            forceTls12();
            connection = (HttpsURLConnection) obj.openConnection();
        } else {
            connection = (HttpURLConnection) obj.openConnection();
        }

        connection.setRequestMethod(method_name);
        // a POST writes its body; the JDK's connection refuses that unless asked for output
        connection.setDoOutput("POST".equals(method_name));
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");

        return connection;
    }

    private String readBody(HttpURLConnection con, int responseCode) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[0x1000];
        // Uses the same set of success and redirect statuses as the callers: the input stream for
        // those, the error stream otherwise. Reads in 4 KiB chunks and decodes the whole body as
        // UTF-8, with an empty string when there is no stream.
        InputStream is = (responseCode >= HttpURLConnection.HTTP_OK && (responseCode < HttpURLConnection.HTTP_MULT_CHOICE || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308)) ? con.getInputStream() : con.getErrorStream();
        // a response with no body has no stream to read
        while (is != null && (nRead = is.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * The Authorization header is added only when a key is passed, which sendJsonRequest does for
     * version 2. It is computed over the exact jsonData string that is then written as UTF-8, so
     * the body must not change after signing.
     */
    private ServerResponse postJson(final String url, String jsonData, final PCKey key) throws IOException {
        HttpURLConnection con = openConnection(url, "POST");
        if (key != null) {
            String authCode = buildAuthorization(key, jsonData);
            con.setRequestProperty("Authorization", authCode);
        }
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        DataOutputStream output = new DataOutputStream(con.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
        writer.write(jsonData);
        writer.close();
        output.flush();
        output.close();
        // As in postForm, a status that cannot be read is treated as 401 so that the error stream
        // and failure handling are used.
        int responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        try {
            //time consuming operation
            responseCode = con.getResponseCode();
        } catch (Exception e) {
        }
        PCLog.logInfo("Network", "Sending 'POST' with json request to URL : " + url);
        PCLog.logInfo("Network", "Post parameters : " + jsonData);
        PCLog.logInfo("Network", "Response Code : " + responseCode);
        PCLog.logInfo("Network", "Response location : " + con.getHeaderField("location"));
        String result = readBody(con, responseCode);
        return new ServerResponse(result, responseCode, con.getHeaderField("location"));
    }

    private ServerResponse getForm(final String url, final Bundle params) throws IOException {

        // The query string comes from encodeParams with encoding on, so it starts with "?" and its
        // values are URL-encoded. An empty Bundle leaves the URL unchanged.
        HttpURLConnection con = openConnection(url + encodeParams(params, false), "GET");

        // Here an unreadable status defaults to 400 rather than the 401 used by the POST helpers;
        // either value leads to the failure branch.
        int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
        try {
            //time consuming operation
            responseCode = con.getResponseCode();
        } catch (Exception e) {
        }

        PCLog.logInfo("Network", "Sending 'GET' request to URL : " + url);
        PCLog.logInfo("Network", "Get parameters : " + encodeParams(params, true));
        PCLog.logInfo("Network", "Response Code : " + responseCode);
        PCLog.logInfo("Network", "Response location : " + con.getHeaderField("location"));

        String result = readBody(con, responseCode);

        return new ServerResponse(result, responseCode, con.getHeaderField("location"));
    }

    /**
     * Joins Bundle entries in the order the key set iterates. For {a:"x y", b:"z"}, raw mode gives
     * "a=x y&b=z" and encoded mode gives "?a=x+y&b=z". Any exception during the build yields an
     * empty string.
     */
    private String encodeParams(Bundle params, boolean withoutEncode) {
        String result = "";
        try {
            String[] keys = new String[params.size()];
            int i = 0;
            for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if (key != null) {
                    keys[i] = key;
                    ++i;
                }
            }
            for (i = 0; i < keys.length; ++i) {
                result = result + keys[i] + "=" + (withoutEncode ? params.getString(keys[i]) : URLEncoder.encode(params.getString(keys[i]), "UTF-8")) + "&";
            }
            if (!result.equalsIgnoreCase("")) {
                // Drops the trailing "&" left by the loop; an empty result stays empty.
                result = result.substring(0, result.length() - 1);
            }
            if (!result.isEmpty() && !withoutEncode) {
                result = "?" + result;
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Logs each parameter name and value, except Kflags (matched ignoring case). A failure while
     * logging is printed and never stops the request.
     */
    private void logParams(Bundle params) {
        try {
            String[] keys = new String[params.size()];
            int i = 0;
            for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if (key != null) {
                    keys[i] = key;
                    ++i;
                }
            }
            for (String key : params.keySet()) {
                if (!key.equalsIgnoreCase("Kflags")) {
                    PCLog.logInfo("NetworkProvider", "loggingParams name = " + key + ", value =" + params.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context returns without calling the callback at all. With no network, a NO_CONNECTION
     * failure is delivered at once on the calling thread. Otherwise the work runs on an AsyncTask,
     * whose result is delivered on the main thread.
     */
    private void runTask(final ResponseTask task, ResponseCallback responseCallback) {
        if (context == null) return;
        if (!isNetworkAvailable()) {
            ResponseItem response = new ResponseItem();
            if (responseCallback != null) {
                response.setResponceEnum(ResponseItem.ResponceEnum.RequestFail);
                response.setData(new PCISError(PCISError.PCIS_ERROR_NO_CONNECTION));
                responseCallback.onResponse(response);
            }
        } else {
            new ResponseAsyncTask(task, responseCallback).execute();
        }
    }

    /**
     * The key signs the SHA-256 digest of the JSON body bytes, and the returned string is used
     * unchanged as the Authorization header value.
     */
    private String buildAuthorization(PCKey key, String jsonData) {
        PCLog.logInfo("NetworkProvider", "getReqAuthCode::hex = " + HexCodec.toHex(jsonData.getBytes()));
        PCLog.logInfo("NetworkProvider", "getReqAuthCode::sha = " + HexCodec.toHex(CryptoUtils.sha256(jsonData.getBytes())));
        String authCode = key.calculateAuthorization(CryptoUtils.sha256(jsonData.getBytes()));
        PCLog.logInfo("NetworkProvider", "getReqAuthCode:: " + authCode);
        return authCode;
    }

    /**
     * The task runs on the worker thread, and its result is read right after run on that same
     * thread. onPostExecute then hands the result to the callback on the main thread, skipping a
     * null callback.
     */
    private class ResponseAsyncTask extends AsyncTask<Void, Void, ResponseItem> {
        private ResponseTask task;
        private ResponseCallback callback;

        public ResponseAsyncTask(ResponseTask task, ResponseCallback callback) {
            this.task = task;
            this.callback = callback;
        }

        @Override
        protected ResponseItem doInBackground(Void... params) {
            task.run();
            return task.getResponse();
        }

        @Override
        protected void onPostExecute(ResponseItem responseItem) {
            if (callback != null) {
                callback.onResponse(responseItem);
            }
        }
    }
}
