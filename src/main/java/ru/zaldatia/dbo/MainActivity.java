package ru.zaldatia.dbo;

import android.os.Bundle;

import com.group_ib.sdk.MobileSdk;

import org.apache.cordova.CordovaActivity;

/**
 * The app's only activity: Cordova loads res/xml/config.xml, creates the plugins it names and
 * opens the web side's start page.
 */
public class MainActivity extends CordovaActivity {
    /** The anti-fraud SDK's instance, which VESPlugin turns capabilities on in. */
    public static MobileSdk mSDK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before loadUrl, so the start page runs with mSDK in place. Until onCreate it is
        // null.
        mSDK = MobileSdk.init(this);
        loadUrl(launchUrl);
    }
}
