/*
 * Short-lived activity that starts Google Pay push provisioning for one card and relays the
 * outcome to JavaScript. Its fields copy the callback, TapAndPay instance and API client from
 * GooglePayPlugin's static fields when the activity is created, so the plugin must have
 * initialized them and stored the callback before addToGooglePay starts it. onCreate builds a
 * PushTokenizeRequest from the intent extras, and onActivityResult maps the returned code to
 * success or error and closes the screen.
 */
package ru.fenlenex.mobile.plugins.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

import org.apache.cordova.CallbackContext;

public class GooglePayActivity extends Activity{
    /**
     * Captured at creation, so it is the callback stored by the most recent execute call.
     */
    CallbackContext callbackContext = GooglePayPlugin.mCallbackContext;
    TapAndPay tapAndPay = GooglePayPlugin.tapAndPay;
    /**
     * Same value as GooglePayPlugin.REQUEST_CODE_PUSH_TOKENIZE; onActivityResult matches results
     * against it.
     */
    int REQUEST_CODE_PUSH_TOKENIZE = 103;
    GoogleApiClient googleApiClient = GooglePayPlugin.googleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Extras come from GooglePayPlugin.addToGooglePay; an absent int extra reads as 0, while
        // opc must be present because its bytes become the opaque payment card.
        String opc = intent.getStringExtra("opc");
        int network = intent.getIntExtra("cardNetwork", 0);
        int tokenServiceProvider = intent.getIntExtra("tokenServiceProvider", 0);
        String displayedName = intent.getStringExtra("displayedName");
        String lastDigits = intent.getStringExtra("lastDigits");

        PushTokenizeRequest pushTokenizeRequest = new PushTokenizeRequest.Builder()
                .setOpaquePaymentCard(opc.getBytes())
                .setNetwork(network)
                .setTokenServiceProvider(tokenServiceProvider)
                .setDisplayName(displayedName)
                .setLastDigits(lastDigits)
                .build();

        // The provisioning result returns through onActivityResult with request code 103.
        tapAndPay.pushTokenize(googleApiClient, this, pushTokenizeRequest, REQUEST_CODE_PUSH_TOKENIZE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored and the activity stays open.
        if (requestCode == REQUEST_CODE_PUSH_TOKENIZE) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    callbackContext.success();
                    this.finish();
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    // A cancel is reported as an error whose value is the result code, 0.
                    callbackContext.error(resultCode);
                    this.finish();
                    break;
                }
                // RESULT_FIRST_USER (1) leaves the callback unanswered and the activity open.
                case Activity.RESULT_FIRST_USER:{
                    // на код 1 не отвечаем и экран не закрываем
                    break;
                }
                // Every other result code is passed to JavaScript as the error value and the
                // activity closes.
                default: {
                    callbackContext.error(resultCode);
                    this.finish();
                    break;
                }
            }
        }
    }
}
