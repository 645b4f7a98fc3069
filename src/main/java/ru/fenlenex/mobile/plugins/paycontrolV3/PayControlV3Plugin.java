/*
 * Bridges JavaScript calls from a Cordova web view to the payment-confirmation SDK, held in one
 * PayControl instance created in initialize. execute sends each action name to a private method.
 * That method checks its arguments and the plugin's shared state, calls the SDK, and answers
 * through a CallbackContext, either at once or later from an SDK callback. Two fields carry state
 * between calls. pcKey is set by importFromXML, importFromStorage or checkPIN, and the
 * key-dependent actions check it first. pcTransaction is set by getTransactionData or
 * getTransactionInfo and is what confirmationOperation confirms. A working order is therefore:
 * load a key and submit its password, fetch a transaction, then confirm it.
 */
package ru.fenlenex.mobile.plugins.paycontrolV3;

import android.content.Context;
import android.util.Log;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.sdk.PushNotificationData;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateSignatureCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCTransactionInfoCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Cordova keeps one instance of this plugin and routes every action of the plugin to it, so the
 * fields below carry over from one JavaScript call to the next.
 */
public class PayControlV3Plugin extends CordovaPlugin {
    private static final String TAG = "PayControlV3Plugin";
    /**
     * The same length is used for the getFingerPrint action and for the fingerprint registered
     * after an XML import, so both produce matching values.
     */
    private static final int FINGERPRINT_LENGTH = 8;
    /**
     * Error text returned when a required string argument is empty.
     */
    private static final String ERR_GET_ARG = "Bad argument..";

    /**
     * Created in initialize, which Cordova runs before any execute call, so every action can use
     * it without a null check.
     */
    private PayControl payControl;
    /**
     * The key loaded by the last import or checkPIN, or null. Each import assigns it before
     * checking for null, so a failed import clears a key loaded earlier. deleteKey leaves this
     * field set.
     */
    private PCKey pcKey;
    /**
     * Set only by getTransactionData and getTransactionInfo. confirmationOperation works on
     * whatever transaction was fetched last.
     */
    private Transaction pcTransaction;
    /**
     * The context of the most recent execute call. Asynchronous methods copy it into a local
     * variable before calling the SDK.
     */
    private CallbackContext callbackContext;

    /**
     * The SDK is built from the web view's context, which is read here at initialize time.
     */
    private Context getApplicationContext() {
        return (this.webView.getContext());
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.payControl = new PayControl(getApplicationContext());
        Log.i(TAG, "PayControl was initialized..");
    }

    /**
     * Arguments are read by position. A missing argument or one of the wrong type throws
     * JSONException out to Cordova before any action runs. Known actions return true even when
     * their answer arrives later from an SDK callback. An unknown action sends an error and
     * returns false.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Only the latest CallbackContext is kept here; each method that waits for an SDK callback
        // takes its own copy first, so a later action cannot receive an earlier one's result.
        this.callbackContext = callbackContext;
        if (action.equals("getFingerPrint")) {
	    	// The only action answered inline; the fingerprint string is returned synchronously.
	    	callbackContext.success(this.getFingerPrint());
        }
        else if (action.equals("checkPIN")) {
            this.checkPIN(args.getString(0));
        }
        else if (action.equals("importFromXML")) {
            this.importFromXML(args.getString(0), args.getString(1));
        }
        else if (action.equals("saveKey")) {
            this.saveKey(args.getString(0));
        }
        else if (action.equals("deleteKey")) {
            this.deleteKey();
        }
        else if (action.equals("setLogging")) {
            this.setLogging(args.getInt(0));
        }
    	else if (action.equals("getTransactionData")) {
            this.getTransactionData(args.getString(0));
        }
    	else if (action.equals("confirmationOperation")) {
            this.confirmationOperation(args.getBoolean(0));
        }
     	else if (action.equals("getUserId")) {
            this.getUserId();
        }
     	else if (action.equals("importFromStorage")) {
            this.importFromStorage();
        }
    	else if (action.equals("isKeyInStorage")) {
            this.isKeyInStorage();
        }
        else if (action.equals("getTransactionInfo")) {
            this.getTransactionInfo(args.getString(0));
        }
        else if (action.equals("isCollectLocation")) {
            this.isCollectLocation();
        }
        else if (action.equals("doRegisterDevice")) {
            // The second argument picks the push service: true selects HMS and false selects
            // Firebase. The token is the first argument.
            this.doRegisterDevice(args.getString(0), args.getBoolean(1) ? PushNotificationData.ServiceType.HMS : PushNotificationData.ServiceType.Firebase);
        }
        else if (action.equals("hasValidHandle")) {
            this.hasValidHandle();
        }
        else if (action.equals("setHandlesBackgroundTimeout")) {
            this.setHandlesBackgroundTimeout(args.getInt(0));
        }
        else if (action.equals("doGetTransactionsList")) {
            this.doGetTransactionsList();
        }
        else if (action.equals("getInteractionExternalURL")) {
            this.getInteractionExternalURL();
        }
        else if (action.equals("setInteractionExternalURL")) {
            this.setInteractionExternalURL(args.getString(0));
        }
        else if (action.equals("disableSSLCheck") || action.equals("enableSSLCheck")) {
            // accepted, nothing to do but answer
            callbackContext.success();
        }
        else {
            // Both the error and the false return value tell Cordova the action name was not
            // recognised.
            callbackContext.error("Wrong action..");
            return false;
        }
        return true;
    }

    //FingerPrint
    private String getFingerPrint() {
      // Returns a device fingerprint of FINGERPRINT_LENGTH characters, computed by the SDK.
      return this.payControl.getFingerPrint(FINGERPRINT_LENGTH);
    }

    /**
     * Loads the first stored key and unlocks it with the given PIN. It succeeds only if the key's
     * handle is valid afterwards, and it replaces pcKey whatever the outcome.
     */
    private void checkPIN(String password) {
        final CallbackContext callbackContext = this.callbackContext;
        // An empty PIN is rejected before padding; otherwise it would become "000000".
        if (password.equals("")) {
            Log.e(TAG, ERR_GET_ARG);
            this.callbackContext.error(ERR_GET_ARG);
            return;
        }
        // Short PINs are right-padded with zeros to six characters, e.g. "1234" becomes "123400";
        // PINs of six or more characters pass unchanged. saveKey pads the same way, so the same
        // typed PIN gives the same password in both.
        while (password.length() < 6) {
            password += "0";
        }
        final String finalPassword = password;
        this.payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                Log.i(TAG, "Called success callback..");
                // Only the first key in the list is used; any other stored keys are ignored.
                if (keyInfos.length > 0) {
                    pcKey = payControl.importFromStorage(keyInfos[0].getKeyID());
                    if (pcKey != null) {
                        pcKey.submitPassword(finalPassword, new PCSimpleCallback() {
                            @Override
                            public void success() {
                                // A submitted password can be accepted while the handle is still
                                // unusable, so the handle is checked before reporting success.
                                if (pcKey.hasValidHandle()) {
                                    Log.i(TAG, "Called success callback..");
                                    callbackContext.success();
                                }
                                else {
                                    Log.e(TAG, "Called error callback..");
                                    callbackContext.error("Invalid handle..");
                                }
                            }

                            @Override
                            public void error(PCError pcError) {
                                Log.e(TAG, "Called error callback..");
                                Log.e(TAG, pcError.getMessage());
                                // A wrong password is reported as a fixed code string, so
                                // JavaScript can tell it apart from the free-text messages of
                                // other errors.
                                if (pcError.getType() == PCError.PC_ERROR_KEY_PASS_INCORRECT) {
                                    callbackContext.error("PC_ERROR_KEY_PASS_INCORRECT");
                                }
                                else {
                                    callbackContext.error(pcError.getMessage());
                                }
                            }
                        });
                    }
                    else {
                        Log.e(TAG, "No keys..");
                        callbackContext.error("No keys..");
                    }
                }
                else {
                    Log.e(TAG, "No keys..");
                    callbackContext.error("No keys..");
                }
            }

            @Override
            public void error(PCError pcError) {
                Log.e(TAG, "Called error callback..");
                Log.e(TAG, pcError.getMessage());
                callbackContext.error(pcError.getMessage());
            }
        });
    }

    /**
     * Parses a key from XML, unlocks it with the password and, when the key asks for it, registers
     * the device fingerprint. pcKey is replaced even if a later step fails.
     */
    private void importFromXML(String importedKey, String password) {
        final CallbackContext callbackContext = this.callbackContext;
        if (importedKey.equals("") || password.equals("")) {
            Log.e(TAG, ERR_GET_ARG);
            this.callbackContext.error(ERR_GET_ARG);
            return;
        }
        // A null result means the XML could not be turned into a key, handled in the final else
        // branch.
        this.pcKey = this.payControl.importFromXML(importedKey);
        if (this.pcKey != null) {
            this.pcKey.submitPassword(password, new PCSimpleCallback() {
                @Override
                public void success() {
                    Log.i(TAG, "Called success callback..");
                    if (pcKey.hasValidHandle()) {
                    	String interactionExternalURL = pcKey.getInteractionExternalURL();
                    	// A key without an interaction URL is reported as an error even though its
                    	// password was accepted. doRegisterDevice applies the same requirement.
                    	if (interactionExternalURL != null && !interactionExternalURL.equals("")) {
                      	// Keys flagged for fingerprint binding report success only after the
                      	// server confirms the registration. Other keys succeed immediately.
                      	if (pcKey.isWithFingerPrint()) {
                        		payControl.doRegisterFingerprint(pcKey, payControl.getFingerPrint(FINGERPRINT_LENGTH), new PCISSimpleCallback() {
		                            @Override
		                            public void success() {
		                                Log.i(TAG, "Called success callback..");
		                                callbackContext.success();
		                            }

		                            @Override
		                            public void error(PCISError pcisError) {
		                                Log.e(TAG, "Called error callback..");
		                                Log.e(TAG, pcisError.getMessage());
		                                callbackContext.error(pcisError.getMessage());
		                            }
                          });
                      	} else {
                    	    Log.i(TAG, "Called success callback..");
                          callbackContext.success();
                      	}
                    	} else {
                    		Log.e(TAG, "Empty interaction external url..");
                        callbackContext.error("Empty interaction external url..");
                    	}
                    }
                    else {
                        Log.e(TAG, "Called error callback..");
                        Log.e(TAG, "Invalid handle..");
                        callbackContext.error("Invalid handle..");
                    }
                }

                @Override
                public void error(PCError pcError) {
                    Log.e(TAG, "Called error callback..");
                    Log.e(TAG, pcError.getMessage());
                    if (pcError.getType() == PCError.PC_ERROR_KEY_PASS_INCORRECT) {
                        callbackContext.error("PC_ERROR_KEY_PASS_INCORRECT");
                    }
                    else {
                        callbackContext.error(pcError.getMessage());
                    }
                }
            });
        }
        else {
            Log.i(TAG, "Error initializing key..");
            this.callbackContext.error("Error initializing key..");
        }
    }

    /**
     * Stores the loaded key under the name "default", protected by the padded password. The call
     * is synchronous, so the answer is sent before this method returns.
     */
    private void saveKey(String password) {
        if (password.equals("")) {
            Log.e(TAG, ERR_GET_ARG);
            this.callbackContext.error(ERR_GET_ARG);
            return;
        }
        while (password.length() < 6) {
            password += "0";
        }
        if (this.pcKey != null) {
            // store returns an int status. 0 means stored. The code 22 is sent to JavaScript as
            // the fixed string PC_ERROR_KEY_HANDLE_INVALID. Any other code is turned into a
            // message through PCError.
            int result = this.pcKey.store("default", password);
            if (result == 0) {
                Log.i(TAG, "Success store key: " + (new PCError(result)).getMessage());
                this.callbackContext.success();
            }
            else if (result == 22) {
                Log.e(TAG, "Unsuccess store key: " + (new PCError(result)).getMessage());
                this.callbackContext.error("PC_ERROR_KEY_HANDLE_INVALID");
            }
            else {
                Log.e(TAG, "Unsuccess store key: " + (new PCError(result)).getMessage());
                this.callbackContext.error((new PCError(result)).getMessage());
            }
        }
        else {
            Log.e(TAG, "No keys..");
            this.callbackContext.error("No keys..");
        }
    }

    /**
     * Removes the loaded key's entry from storage by its id.
     */
    private void deleteKey() {
        final CallbackContext callbackContext = this.callbackContext;
        if (this.pcKey != null) {
            this.payControl.deleteKey(this.pcKey.getKeyId(), new PCSimpleCallback() {
                @Override
                public void success() {
                    Log.i(TAG, "Called success callback..");
                    callbackContext.success();
                }

                @Override
                public void error(PCError pcError) {
                    Log.e(TAG, "Called error callback..");
                    Log.e(TAG, pcError.getMessage());
                    callbackContext.error(pcError.getMessage());
                }
            });
        }
        else {
            // With no key loaded there is nothing to delete, and the call still reports success.
            // Repeating deleteKey therefore never fails at this level.
            this.callbackContext.success();
        }
    }

    // other
    private void setLogging(int level) {
        // The level is passed to the SDK unchanged; no range is checked here.
        this.payControl.setLogging(level);
        this.callbackContext.success();
    }

    /**
     * Fetches a transaction by id using the loaded key and keeps it in pcTransaction for
     * confirmationOperation. Only its text is returned to JavaScript.
     */
    private void getTransactionData(String transactionId) {
        final CallbackContext callbackContext = this.callbackContext;
        if (transactionId.equals("")) {
            Log.e(TAG, ERR_GET_ARG);
            this.callbackContext.error(ERR_GET_ARG);
            return;
        }
        if (this.pcKey != null) {
            this.payControl.doGetTransactionData(this.pcKey, transactionId, new PCISTransactionDataCallback() {
                @Override
                public void success(Transaction transaction) {
                    Log.i(TAG, "Called success callback..");
                    // Stored before answering, so a confirm request sent after this success
                    // callback sees the new transaction.
                    pcTransaction = transaction;
                    callbackContext.success(transaction.getTransactionText());
                }

                @Override
                public void error(PCISError pcisError) {
                    Log.e(TAG, "Called error callback..");
                    Log.e(TAG, pcisError.getMessage());
                    callbackContext.error(pcisError.getMessage());
                }
            });
        }
        else {
            Log.e(TAG, "No keys..");
            this.callbackContext.error("No keys..");
        }
    }

    /**
     * Computes the confirmation code for pcTransaction. Offline mode returns the short code and
     * sends nothing. Online mode sends the full code to the server, with a signature when the key
     * has a public key and with null otherwise, and returns the full code once the send succeeds.
     */
    private void confirmationOperation(final boolean isOnlineConfirmation) {
        final CallbackContext callbackContext = this.callbackContext;
        if (this.pcKey != null) {
            if (this.pcTransaction != null) {
                int codeLength = 6;
                // The transaction's own code length wins when it is -1 or above. For example, 8
                // gives 8 and 0 passes through as 0, while -1 falls back to the default of 6.
                if (this.pcTransaction.getConfirmationCodeLength() > -1) {
                    codeLength = this.pcTransaction.getConfirmationCodeLength();
                }
                this.payControl.calculateConfirmationCode(this.pcKey, this.pcTransaction, codeLength, new PCCalculateConfirmationCodeCallback() {
                    @Override
                    public void success(String shortConfirmationCode, final String fullConfirmationCode) {
                        Log.i(TAG, "Called success callback..");
                        // In offline mode the short code is all the caller needs, so nothing is
                        // sent to the server.
                        if (!isOnlineConfirmation) {
                            callbackContext.success(shortConfirmationCode);
                        }
                        else if (pcKey.getPublicKey() != null) {
                            payControl.calculateSignature(pcKey, pcTransaction, new PCCalculateSignatureCallback() {
                                @Override
                                public void success(String s) {
                                    Log.i(TAG, "Called success callback..");
                                    payControl.doSendConfirmationCodeByPush(pcKey, pcTransaction.getTransactionId(), fullConfirmationCode, s, new PCISSimpleCallback() {
                                        @Override
                                        public void success() {
                                            Log.i(TAG, "Called success callback..");
                                            callbackContext.success(fullConfirmationCode);
                                        }

                                        @Override
                                        public void error(PCISError pcisError) {
                                            Log.e(TAG, "Called error callback..");
                                            Log.e(TAG, pcisError.getMessage());
                                            callbackContext.error(pcisError.getMessage());
                                        }
                                    });
                                }

                                @Override
                                public void error(PCError pcError) {
                                    Log.e(TAG, "Called error callback..");
                                    Log.e(TAG, pcError.getMessage());
                                    callbackContext.error(pcError.getMessage());
                                }
                            });
                        }
                        else {
                            // Without a public key the full code is sent with a null signature.
                            payControl.doSendConfirmationCodeByPush(pcKey, pcTransaction.getTransactionId(), fullConfirmationCode, null, new PCISSimpleCallback() {
                                @Override
                                public void success() {
                                    Log.i(TAG, "Called success callback..");
                                    callbackContext.success(fullConfirmationCode);
                                }

                                @Override
                                public void error(PCISError pcisError) {
                                    Log.e(TAG, "Called error callback..");
                                    Log.e(TAG, pcisError.getMessage());
                                    int code = pcisError.getHTTPCode();
                                    // In this unsigned branch only, HTTP 400, 408 and 504 reach
                                    // JavaScript as the numeric status, and every other failure as
                                    // a message string. Callers must handle both types. The signed
                                    // branch always sends the message.
                                    if (code == HttpURLConnection.HTTP_BAD_REQUEST || code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                                        callbackContext.error(pcisError.getHTTPCode());
                                    }
                                    else {
                                        callbackContext.error(pcisError.getMessage());
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void error(PCError pcError) {
                        Log.e(TAG, "Called error callback..");
                        Log.e(TAG, pcError.getMessage());
                        callbackContext.error(pcError.getMessage());
                    }
                });
            }
            else {
                Log.e(TAG, "No transaction..");
                this.callbackContext.error("No transaction..");
            }
        }
        else {
            Log.e(TAG, "No keys..");
            this.callbackContext.error("No keys..");
        }
    }

    /**
     * Answers synchronously with the user id stored in the loaded key.
     */
    private void getUserId() {
        if (this.pcKey != null) {
            callbackContext.success(this.pcKey.getUserId());
        }
        else {
            Log.e(TAG, "No keys..");
            this.callbackContext.error("No keys..");
        }
    }

    /**
     * Uses the same first-key lookup as checkPIN but submits no password. The key is loaded but
     * not unlocked, so actions that need a valid handle still depend on a later checkPIN.
     */
    private void importFromStorage() {
        final CallbackContext callbackContext = this.callbackContext;
        this.payControl.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                Log.i(TAG, "Called success callback..");
                if (keyInfos.length > 0) {
                    pcKey = payControl.importFromStorage(keyInfos[0].getKeyID());
                    if (pcKey != null) {
                        callbackContext.success();
                    }
                    else {
                        Log.e(TAG, "Error importing from storage..");
                        callbackContext.error("Error importing from storage..");
                    }
                }
                else {
                    Log.e(TAG, "No keys..");
                    callbackContext.error("No keys..");
                }
            }

            @Override
            public void error(PCError pcError) {
                Log.e(TAG, "Called error callback..");
                Log.e(TAG, pcError.getMessage());
                callbackContext.error(pcError.getMessage());
            }
        });
    }

    /**
     * Asks the SDK whether storage holds any key. It neither reads nor changes pcKey, so this can
     * answer success while no key is loaded.
     */
    private void isKeyInStorage() {
        if (!this.payControl.isEmpty()) {
            this.callbackContext.success();
        }
        else {
            this.callbackContext.error("No keys..");
        }
    }

    /**
     * Hands the info string to the SDK to obtain a transaction, keeps that transaction for
     * confirmationOperation, and returns its text and id as a JSON object. A key must be loaded,
     * although the key itself is not passed to the SDK here.
     */
    private void getTransactionInfo(String infoStr) {
        final CallbackContext callbackContext = this.callbackContext;
        if (infoStr.equals("")) {
            Log.e(TAG, ERR_GET_ARG);
            this.callbackContext.error(ERR_GET_ARG);
            return;
        }
        if (this.pcKey != null) {
            this.payControl.getTransactionInfo(infoStr, new PCTransactionInfoCallback() {
                @Override
                public void success(Transaction transaction) {
                    // Replaced before the JSON is built, so the stored transaction changes even if
                    // building the JSON fails.
                    pcTransaction = transaction;
                    JSONObject proxyResult = new JSONObject();
                    // pass transactionId
                    try {
                        proxyResult.put("transactionText", transaction.getTransactionText());
                        proxyResult.put("transactionId", transaction.getTransactionId());
                    } catch (JSONException ex) {
                        Log.e(TAG, "Called error callback..");
                        callbackContext.error(ex.getMessage());
                        ex.printStackTrace();
                    }
                    Log.i(TAG, "Called success callback..");
                    callbackContext.success(proxyResult);
                }

                @Override
                public void error(PCError pcError) {
                    Log.e(TAG, "Called error callback..");
                    Log.e(TAG, pcError.getMessage());
                    callbackContext.error(pcError.getMessage());
                }
            });
        }
        else {
            Log.e(TAG, "No keys..");
            this.callbackContext.error("No keys..");
        }
    }

    private void isCollectLocation() {
        if (this.pcKey != null) {
            // Concatenating with "" turns the boolean into the string "true" or "false", which is
            // what JavaScript receives.
            callbackContext.success(this.pcKey.isCollectLocation() + "");
        }
        else {
            this.callbackContext.error("No keys...");
        }
    }

    /**
     * Registers the push token with the server for the loaded key. The server is skipped when the
     * key already holds exactly this token.
     */
    private void doRegisterDevice(String pushToken, final PushNotificationData.ServiceType serviceType) {
        final CallbackContext callbackContext = this.callbackContext;
        if (pushToken.equals("")) {
            Log.e(TAG, ERR_GET_ARG);
            this.callbackContext.error(ERR_GET_ARG);
            return;
        }
        if (this.pcKey != null) {
          String interactionExternalURL = pcKey.getInteractionExternalURL();
          if (interactionExternalURL != null && !interactionExternalURL.equals("")) {
            // An identical token is answered with success and no network call, so repeated calls
            // on app start cost nothing. Any different token, including the first one, is sent.
            if (this.pcKey.getRegisteredPushToken() != null && this.pcKey.getRegisteredPushToken().equals(pushToken)) {
                Log.i(TAG, "Called success callback..");
                callbackContext.success();
            }
            else {
                // The service type chosen in execute travels with the token, so switching services
                // with the same token string still matches the cached-token check above and is not
                // re-sent.
                PushNotificationData data = new PushNotificationData(serviceType, pushToken);
                this.payControl.doRegisterDevice(this.pcKey, data, new PCISSimpleCallback() {
                    @Override
                    public void success() {
                        Log.i(TAG, "Called success callback..");
                        callbackContext.success();
                    }

                    @Override
                    public void error(PCISError pcisError) {
                        Log.e(TAG, "Called error callback..");
                        Log.e(TAG, pcisError.getMessage());
                        callbackContext.error(pcisError.getMessage());
                    }
                });
            }
	          } else {
	      	    Log.e(TAG, "Empty interaction external url..");
	            this.callbackContext.error("Empty interaction external url..");
	          }
        }
        else {
            Log.e(TAG, "No keys..");
            this.callbackContext.error("No keys..");
        }
    }

    private void hasValidHandle() {
        if (this.pcKey != null) {
            // Returned as the string "true" or "false", not as a JSON boolean.
            callbackContext.success(this.pcKey.hasValidHandle() + "");
        }
        else {
            Log.e(TAG, "Called error callback..");
            this.callbackContext.error("No keys..");
        }
    }

    /**
     * Zero is accepted and passed to the SDK; only negative values are rejected.
     */
    private void setHandlesBackgroundTimeout(int timeout) {
        if (timeout >= 0) {
            this.payControl.setHandlesBackgroundTimeout(timeout);
            this.callbackContext.success();
        }
        else {
            this.callbackContext.error("Invalid timeout..");
        }
    }

    /**
     * Requests the ids of the loaded key's transactions from the server and returns them as a JSON
     * array of strings. An empty result gives an empty array, not an error.
     */
    private void doGetTransactionsList() {
        final CallbackContext callbackContext = this.callbackContext;
        if (this.pcKey != null) {
            this.payControl.doGetTransactionsList(this.pcKey, new PCISListTransactionsCallback() {
                @Override
                public void success(String[] strings) {
                    Log.i(TAG, "Called success callback..");
                    JSONArray result = new JSONArray();
                    // Copies element by element, preserving the server's order.
                    for (int i = 0; i < strings.length; ++i) {
                        result.put(strings[i]);
                    }
                    callbackContext.success(result);
                }

                @Override
                public void error(PCISError pcisError) {
                    Log.e(TAG, "Called error callback..");
                    Log.e(TAG, pcisError.getMessage());
                    callbackContext.error(pcisError.getMessage());
                }
            });
        }
        else {
            Log.e(TAG, "No keys..");
            this.callbackContext.error("No keys..");
        }
    }

    private void setInteractionExternalURL(String value) {
        if (pcKey != null) {
          // setInteractionURL returns an int status. 0 means success, and any other value is sent
          // to JavaScript as a number rather than a message.
          int res = this.pcKey.setInteractionURL(value);
          if (res == 0) {
              this.callbackContext.success();
          } else {
              this.callbackContext.error(res);
          }
        } else {
          Log.e(TAG, "No keys..");
          this.callbackContext.error("No keys..");
        }
    }

    private void getInteractionExternalURL() {
        if (pcKey != null) {
            String interactionExternalURL = this.pcKey.getInteractionExternalURL();
            // Whatever the key holds, including an empty value, is returned as-is. importFromXML
            // and doRegisterDevice are the only methods here that reject an empty URL.
            this.callbackContext.success(interactionExternalURL);
        } else {
            Log.e(TAG, "No keys..");
            this.callbackContext.error("No keys..");
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        // Forwards the host's pause to the SDK. The SDK's handle timeout
        // (setHandlesBackgroundTimeout) is configured through this same object.
        this.payControl.pause();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Resumes the SDK when the web view returns to the foreground, the counterpart to the
        // pause above.
        this.payControl.resume();
    }

    @Override
    public void onStop() {
        // Nothing beyond the base behaviour; the SDK is not paused or released on stop.
        super.onStop();
    }
}
