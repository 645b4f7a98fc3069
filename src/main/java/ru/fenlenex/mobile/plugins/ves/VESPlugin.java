/*
 * Exposes a single Cordova action, enableBIO, that turns on motion collection in the MobileSdk
 * instance kept in MainActivity's static field. The action answers on the same call's callback. It
 * fails with a message when that field has not been set yet, so the activity must create the
 * instance first.
 */
package ru.fenlenex.mobile.plugins.ves;

import com.group_ib.sdk.MobileSdk;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

import ru.zaldatia.dbo.MainActivity;

/**
 * Cordova plugin exposing one action that turns on motion collection in the SDK instance held by
 * MainActivity.
 */
public class VESPlugin extends CordovaPlugin {

    private static CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Stored before the action check so both the success and the unsupported paths answer this
        // call.
        mCallbackContext = callbackContext;
        if ("enableBIO".equals(action)) {
            enableBIO();
            return true;
        }
        mCallbackContext.error("Not supported action");
        return false;
    }

    private void enableBIO() {
        // Reads the static field at call time, so the result depends on whether MainActivity has
        // already created the instance.
        if (MainActivity.mSDK != null) {
            MainActivity.mSDK.enableCapability(MobileSdk.Capability.MotionCollectionCapability);
            mCallbackContext.success();
        }
        else {
            mCallbackContext.error("mSDK is null");
        }
    }

}
