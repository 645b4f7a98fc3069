/*
 * Cordova plugin that exposes the Google Pay TapAndPay API to JavaScript. execute stores the
 * latest CallbackContext in a static field and dispatches on the action name; the answers arrive
 * asynchronously on that shared callback, which the connection listeners and GooglePayActivity
 * also use. initialize builds the API client but does not connect it: connection is opened only by
 * the connectTapAndPayApi action, whose outcome is answered by the connection listeners. Token,
 * wallet and device queries go through that client, and onDestroy disconnects it.
 */
package ru.fenlenex.mobile.plugins.googlepay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tapandpay.TapAndPay;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Плагин GooglePay
 */
public class GooglePayPlugin extends CordovaPlugin {
    /**
     * Static and overwritten by every execute call, so an asynchronous result is delivered to
     * whichever callback was stored last.
     */
    public static CallbackContext mCallbackContext;
    /**
     * Application context, used to build the activity intent and to query the package manager.
     */
    public static Context mContext;
    public static GoogleApiClient googleApiClient;
    /**
     * Must equal the code GooglePayActivity uses to recognise its result.
     */
    public static final int REQUEST_CODE_PUSH_TOKENIZE = 103;

    public static TapAndPay tapAndPay = TapAndPay.TapAndPay;

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        mContext = cordova.getActivity().getApplicationContext();
        super.initialize(cordova, webView);

        // A connection failure answers the current callback with the connection's error message.
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                mCallbackContext.error(connectionResult.getErrorMessage());
            }
        };

        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Success answers the connectTapAndPayApi call, or whatever action stored its
                // callback most recently.
                mCallbackContext.success();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                mCallbackContext.error(cause);
            }

        };

        // Built with the Cordova activity; connecting is left to connectTapAndPayApi.
        googleApiClient = new GoogleApiClient.Builder(cordova.getActivity())
                .addApi(TapAndPay.TAP_AND_PAY_API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
    }


    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch so the helpers and async listeners answer this call.
        mCallbackContext = callbackContext;
        if (action.equals("addToGooglePay")){
            // Actions taking data read one JSON object at args index 0; a missing index or key
            // throws JSONException out of execute.
            addToGooglePay(args.getJSONObject(0));
        }else if (action.equals("isGooglePayAvailable")){
            isGooglePayAvailable();
        }else if (action.equals("canAddCardToGooglePay")){
            canAddCardToGooglePay(args.getJSONObject(0));
        }else if (action.equals("connectTapAndPayApi")){
            connectTapAndPayApi();
        }else if (action.equals("getWalletId")){
            getWalletId();
        }else if (action.equals("getDeviceId")){
            getDeviceId();
        }
        else{
            // Unknown actions get an error and false; every recognised action returns true even
            // though its answer comes later.
            mCallbackContext.error("Not supported action");
            return false;
        }
        return true;
    }

    /**
     * Copies five JSON fields into extras read by GooglePayActivity.onCreate; the activity, not
     * this method, answers the callback.
     */
    private void addToGooglePay(JSONObject json) throws JSONException {
        Intent intent = new Intent(mContext, GooglePayActivity.class);
        intent.putExtra("opc", json.getString("opc"));
        intent.putExtra("cardNetwork", json.getInt("cardNetwork"));
        intent.putExtra("tokenServiceProvider", json.getInt("tokenServiceProvider"));
        intent.putExtra("displayedName", json.getString("displayedName"));
        intent.putExtra("lastDigits", json.getString("lastDigits"));
        cordova.getActivity().startActivity(intent);
    }

    private void isGooglePayAvailable(){
        // Availability is judged only by the NFC system feature; the error text is in Russian.
        if (isNFCSupportedOnDevice(mContext))
            mCallbackContext.success();
        else
            mCallbackContext.error("Google Pay не доступен на данном устройстве");
    }

    private boolean isNFCSupportedOnDevice(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * The answer to this action comes from the connection callbacks built in initialize.
     */
    private void connectTapAndPayApi(){
        googleApiClient.connect();
    }

    private void disconnectTapAndPayApi(){
        googleApiClient.disconnect();
    }

    /**
     * Disconnects the shared client when the plugin is destroyed.
     */
    @Override
    public void onDestroy() {
        disconnectTapAndPayApi();
    }

    private void canAddCardToGooglePay(JSONObject json) throws JSONException {
        // Looks up the token named by the "token" key for the payment system given as an int in
        // "paymentSystem".
        tapAndPay.getTokenStatus(googleApiClient, json.getInt("paymentSystem"),
                json.getString("token"))
                .setResultCallback(new ResultCallback<TapAndPay.GetTokenStatusResult>() {
                    @Override
                    public void onResult(TapAndPay.GetTokenStatusResult result) {
                        // TAP_AND_PAY_TOKEN_NOT_FOUND is reported as success; every other status
                        // code, including plain success, goes to the error path with that code.
                        if (result.getStatus().getStatusCode() == TapAndPay.TAP_AND_PAY_TOKEN_NOT_FOUND)
                            mCallbackContext.success();
                        else
                            mCallbackContext.error(result.getStatus().getStatusCode());
                    }
                });
    }

    private void getWalletId(){
        // A one-element array lets the anonymous callback store the id, since locals it captures
        // must be final.
        final String[] walletId = new String[1];
        tapAndPay.getActiveWalletId(googleApiClient)
                .setResultCallback(new ResultCallback<TapAndPay.GetActiveWalletIdResult>() {
                    @Override
                    public void onResult(TapAndPay.GetActiveWalletIdResult result) {
                        // TAP_AND_PAY_NO_ACTIVE_WALLET is passed to JS as the error code; any other
                        // status is treated as a result, and only a non-empty id counts as success.
                        if (result.getStatus().getStatusCode() == TapAndPay.TAP_AND_PAY_NO_ACTIVE_WALLET){
                            mCallbackContext.error(result.getStatus().getStatusCode());
                        }else{
                            walletId[0] = result.getActiveWalletId();
                            if (walletId[0] != null && !walletId[0].equals(""))
                                mCallbackContext.success(walletId[0]);
                            else
                                mCallbackContext.error("WalletID is empty");
                        }
                    }});
    }

    private void getDeviceId(){
        tapAndPay.getStableHardwareId(googleApiClient)
                .setResultCallback(new ResultCallback<TapAndPay.GetStableHardwareIdResult>() {
                    @Override
                    public void onResult(TapAndPay.GetStableHardwareIdResult result) {
                        // A null or empty hardware id is reported as an error rather than as a
                        // successful empty value.
                        if (result.getStableHardwareId() != null && !result.getStableHardwareId().equals("")) {
                            mCallbackContext.success(result.getStableHardwareId());
                        } else
                            mCallbackContext.error("Device ID is empty");
                    }
                });
    }
}
