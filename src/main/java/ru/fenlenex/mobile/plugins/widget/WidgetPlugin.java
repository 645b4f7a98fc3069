package ru.fenlenex.mobile.plugins.widget;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin by which the web side hands the balance widget the access token and its
 * expiration time ("dd.MM.yyyy HH:mm"); the widgets on the home screen then refresh.
 */
public class WidgetPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only setToken is handled. Its args are the token, then the expiration time; a missing
        // one throws JSONException to Cordova.
        if ("setToken".equals(action)) {
            setToken(args.getString(0), args.getString(1), callbackContext);
            return true;
        }
        callbackContext.error("Not supported action");
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    private void setToken(String token, String expirationTime, CallbackContext callbackContext) {
        Context context = cordova.getActivity().getApplicationContext();
        try {
            Cache.getInstance(context).setToken(token, expirationTime);
        } catch (Exception e) {
            callbackContext.error(Messages.CACHE_READING_ERROR);
            return;
        }
        // Reached only once the token is stored. On a cache error the web side gets
        // CACHE_READING_ERROR and no widget refreshes.
        BalanceWidget.refresh(context);
        callbackContext.success();
    }
}
