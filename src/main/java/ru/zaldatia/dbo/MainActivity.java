package ru.zaldatia.dbo;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's only activity: Cordova loads res/xml/config.xml, creates the plugins it names and
 * opens the web side's start page.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
