/*
 * Cordova plugin that keeps the latest deep link URI for JavaScript to read, replace or clear, and
 * that checks for or launches an external app able to view a URL. The link is taken from the
 * launching intent in initialize and replaced by each later intent in onNewIntent. Both fields are
 * static and shared by every instance in the process. Each execute call stores its callback first,
 * and every action method answers through it.
 */
package ru.fenlenex.mobile.plugins.deeplink;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

public class DeepLinkPlugin extends CordovaPlugin {
    /**
     * Null means no link is stored; getLastLink turns that into an empty string.
     */
    private static Uri lastLinkData;
    private static CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Intent intent = cordova.getActivity().getIntent();
        saveIntentData(intent);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        // With no argument the URL stays empty and is passed on as is.
        String url = "";
        if (args.length() > 0) {
            url = args.getString(0);
        }
        if ("get".equals(action)) {
            getLastLink();
        } else if ("set".equals(action)) {
            setLastLink(url);
        } else if ("clear".equals(action)) {
            clearLastLink();
        } else if ("checkForAvailableApplicationThanCanOpenLink".equals(action)) {
            checkForAvailableApplicationThanCanOpenLink(url);
        } else if ("openDeeplink".equals(action)) {
            openDeeplink(url);
        } else {
            mCallbackContext.error("Not supported action");
            // Unknown actions both send an error and return false to Cordova.
            return false;
        }
        return true;
    }

    /**
     * Проверяет доступно ли приложение, которое может отработать переданный диплинк.
     */
    public void checkForAvailableApplicationThanCanOpenLink(String url) {
        if (isAppCanOpenLinkInstalled(url)) {
            mCallbackContext.success();
        } else {
            mCallbackContext.error("NO_AVAILABLE_APP");
        }
    }

    /**
     * Открывает приложение, которое может отработать переданный диплинк.
     */
    public void openDeeplink(String url) {
        if (isAppCanOpenLinkInstalled(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Success is sent before the activity starts, so it reports only that a handler was
            // found, not that the launch worked.
            mCallbackContext.success();
            cordova.getActivity().startActivity(intent);
        } else {
            mCallbackContext.error("NO_AVAILABLE_APP");
        }
    }

    private boolean isAppCanOpenLinkInstalled(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        PackageManager packageManager = cordova.getActivity().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the ones startActivity
        // can pick for this implicit view intent; an empty list means no app can open the link.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return activities.size() > 0;
    }

    private void getLastLink() {
        String out;
        if (lastLinkData != null) {
            out = lastLinkData.toString();
        } else {
            out = "";
        }

        mCallbackContext.success(out);
    }

    private void setLastLink(String url) {
        if (url != null) {
            if (lastLinkData != null && lastLinkData.toString().equals(url)) {
                mCallbackContext.success("ALREADY_STORED");
            } else {
                lastLinkData = Uri.parse(url);
                mCallbackContext.success("OK");
            }
        } else {
            mCallbackContext.error("EMPTY_LINK");
        }
    }

    private void clearLastLink() {
        lastLinkData = null;
        mCallbackContext.success();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        saveIntentData(intent);
    }

    private void saveIntentData(Intent intent) {
        // getData returns null for an intent without a URI, so an ordinary new intent clears the
        // stored link.
        lastLinkData = intent.getData();
    }
}
