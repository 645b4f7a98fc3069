/*
 * Cordova plugin that runs an identity verification through the EBS SDK app and hands its secret
 * to JavaScript. execute stores the six request arguments and the callback. startVerification then
 * checks that the SDK app is installed, offering an install dialog if it is not, and asks for the
 * verification permission if it is missing. requestVerification builds the request from the stored
 * fields and launches the verification activity. onActivityResult maps the returned state to the
 * secret or to an error code, and a REPEAT state runs the checks again with the same fields and
 * callback.
 */
package ru.fenlenex.mobile.plugins.ebs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

import ru.obretec.ebs.sdk.adapter.EbsApi;
import ru.obretec.ebs.sdk.adapter.VerificationRequest;
import ru.obretec.ebs.sdk.adapter.VerificationResult;
import ru.obretec.ebs.sdk.adapter.VerificationState;

public class EBSPlugin extends CordovaPlugin {
    /**
     * Request codes tag this plugin's permission request and verification activity;
     * onActivityResult ignores results that carry other codes.
     */
    private static final int REQUEST_CODE__PERMISSION = 121;
    private static final int REQUEST_CODE__VERIFICATION = 122;

    /**
     * Callback of the latest execute call; outcomes that arrive later through permission or
     * activity results are also reported here.
     */
    private CallbackContext callbackContext;

    private String infoSystem;
    private String adapterUri;
    private String sessionId;
    private String dboKoUri;
    private String dboKoPublicUri;
    private String title;

    private Activity getActivity() {
        // Casts the web view's context to Activity, which the SDK calls and the dialog need.
        return (Activity) webView.getContext();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if ("requestVerification".equals(action)) {
            // Arguments are read by position and all six are required: getString throws
            // JSONException for a missing index, so execute stops before any verification starts.
            infoSystem = args.getString(0);
            adapterUri = args.getString(1);
            sessionId = args.getString(2);
            dboKoUri = args.getString(3);
            dboKoPublicUri = args.getString(4);
            title = args.getString(5);
            startVerification();
        } else {
            callbackContext.error("Not supported action");
            return false;
        }
        return true;
    }

    private void startVerification() {
        // Without the SDK app the flow ends after the dialog with NOT_INSTALLED, and installing
        // the app does not resume it, so JavaScript must call again.
        if (!EbsApi.isInstalledApp(getActivity())) {
            showInstallAppDialog();
            return;
        }
        if (PermissionHelper.hasPermission(this, EbsApi.PERMISSION__VERIFICATION)) {
            requestVerification();
        } else {
            // The answer comes back later through onRequestPermissionResult, which goes on to
            // requestVerification if the permission is granted.
            PermissionHelper.requestPermission(this,
                    REQUEST_CODE__PERMISSION,
                    EbsApi.PERMISSION__VERIFICATION);
        }
    }

    private void showInstallAppDialog() {
        Context activity = getActivity();
        // execute runs on the bridge thread; the dialog is made and shown on the UI thread.
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(EbsApi.getAppName(activity))
                .setMessage(EbsApi.getRequestInstallAppText(activity))
                .setPositiveButton("Установить", (dialog, which) -> EbsApi.requestInstallApp(activity))
                .setNegativeButton("Отмена", (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .create()
                .show());

        // The error is sent at once and does not wait for the user's choice in the dialog.
        callbackContext.error("NOT_INSTALLED");
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and its grant result are checked; an empty array gives
        // PERMISSION_REQUEST_ERROR.
        if (permissions.length > 0 && permissions[0].equals(EbsApi.PERMISSION__VERIFICATION)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestVerification();
            } else {
                callbackContext.error("PERMISSION_DENIED");
            }
        } else {
            callbackContext.error("PERMISSION_REQUEST_ERROR");
        }
    }

    private VerificationRequest getVerificationRequest() {
        // Uses the fields from the latest execute, so a repeat sends the same request again.
        return VerificationRequest.builder()
                .infoSystem(infoSystem)
                .adapterUri(adapterUri)
                .sid(sessionId)
                .dboKoUri(dboKoUri)
                .dboKoPublicUri(dboKoPublicUri)
                .title(title)
                .build();
    }

    private void requestVerification() {
        VerificationRequest verificationRequest = getVerificationRequest();
        // Registers this plugin for onActivityResult right before the verification activity is
        // launched: Cordova keeps one registration per result, so every run, a repeat included,
        // registers anew, and a run that stops earlier leaves none behind.
        cordova.setActivityResultCallback(this);
        EbsApi.requestVerification(getActivity(), verificationRequest, REQUEST_CODE__VERIFICATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE__VERIFICATION) {
            // Any other result code, such as RESULT_CANCELED when the user backs out, becomes
            // VERIFICATION_ERROR and the intent is not read.
            if (resultCode == Activity.RESULT_OK) {
                VerificationResult verificationResult = EbsApi.getVerificationResult(data);
                VerificationState state = verificationResult.getState();
                switch (state) {
                    case SUCCESS:
                        handleSuccessVerification(verificationResult);
                        break;
                    case FAILURE:
                        handleFailureVerification();
                        break;
                    case CANCEL:
                        handleCancelVerification();
                        break;
                    case REPEAT:
                        handleRepeatVerification();
                        break;
                }
            } else {
                callbackContext.error("VERIFICATION_ERROR");
            }
        }
    }

    private void handleSuccessVerification(VerificationResult verificationResult) {
        // A SUCCESS state that fails isValid gives GET_SECRET_ERROR instead of the secret.
        if (verificationResult.isValid()) {
            callbackContext.success(verificationResult.getSecret());
        } else {
            callbackContext.error("GET_SECRET_ERROR");
        }
    }

    private void handleFailureVerification() {
        callbackContext.error("FAILED");
    }

    private void handleCancelVerification() {
        callbackContext.error("CANCELLED");
    }

    private void handleRepeatVerification() {
        // Restarts from the install and permission checks, so a removed app or a revoked
        // permission is caught before the next launch.
        startVerification();
    }
}
