/*
 * Bridges a Cordova WebView to the wallet SDK. execute sends each JavaScript action by name to a
 * private handler, and each handler answers through the stored callback with success or an error
 * code string. checkMirPayAvailability must succeed first, because it is the only place that sets
 * the shared mirConnection. Until then, isCardNotAdded, addCard and getWalletInfo answer
 * MIR_CONNECTION_ERROR. addCard leaves its call open and starts an external enrollment activity,
 * whose result arrives later in onActivityResult.
 */
package ru.fenlenex.mobile.plugins.mirpay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.jaldaro.mirpaysdk.client.IMirConnection;
import com.jaldaro.mirpaysdk.client.MirApp;
import com.jaldaro.mirpaysdk.client.MirConnectionException;
import com.jaldaro.mirpaysdk.data.Card;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MirPayPlugin extends CordovaPlugin
{
    private final String APP_NOT_INSTALLED = "MIR_PAY_APP_NOT_INSTALLED";
    private final String EMPTY_CONNECTION = "MIR_CONNECTION_ERROR";
    private final String CARD_ALREADY_ADDED = "CARD_ALREADY_ADDED";
    private final String INVALID_ACTION = "INVALID_ACTION";
    /**
     * Request code that lets onActivityResult tell the enrollment result apart from other activity
     * results routed to this plugin.
     */
    private final int MIR_PAY_CARD_ENROLLMENT_REQUEST = 111;
    /**
     * Static and overwritten by every execute call; a connection attempt and an enrollment keep
     * their own call's callback, so a later call does not receive their result.
     */
    private static CallbackContext mCallbackContext;
    /**
     * Holds the callback of the latest addCard call until onActivityResult answers it; a newer
     * addCard call replaces it.
     */
    private CallbackContext enrollmentCallbackContext;
    /**
     * Set only by a successful checkMirPayAvailability and kept across calls; a later successful
     * open replaces it.
     */
    private IMirConnection mirConnection;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        mCallbackContext = callbackContext;

        if (action.equals("isMirPayInstalled"))
        {
            this.isMirPayInstalled();
        }
        else if (action.equals("checkMirPayAvailability"))
        {
            // args.getString(0) throws JSONException when the first argument is missing, and that
            // exception leaves execute before any handler runs.
            String bankId = args.getString(0);
            this.checkMirPayAvailability(bankId);
        }
        else if (action.equals("isCardNotAdded"))
        {
            String maskedPan = args.getString(0);
            this.isCardNotAdded(maskedPan);
        }
        else if (action.equals("addCard"))
        {
            String encryptedData = args.getString(0);
            this.addCard(encryptedData);
        }
        else if (action.equals("getWalletInfo"))
        {
            this.getWalletInfo();
        }
		else
        {
            mCallbackContext.error(INVALID_ACTION);
        }

        // Returns true even for an unknown action, because that case has already been answered
        // with INVALID_ACTION.
        return true;
    }

    private void isMirPayInstalled()
    {
        // Needs only the context, so it works before any connection has been opened.
        if (MirApp.isMirPayInstalled(cordova.getContext()))
        {
            mCallbackContext.success();
        }
        else
        {
            mCallbackContext.error(APP_NOT_INSTALLED);
        }
    }

    private void isCardNotAdded(String maskedPan)
    {
        if(mirConnection != null)
        {
            try {
                List<Card> allCards = mirConnection.getAllCards();

                // A null or empty card list means the card cannot be present, so the call
                // succeeds. Otherwise the masked PANs are compared by exact string equality. For
                // example, if the second of two listed cards matches, the loop stops there and the
                // call fails with CARD_ALREADY_ADDED.
                if (allCards != null && allCards.size() != 0) {
                    boolean alreadyAdded = false;
                    for (Card item : allCards) {
                        if (item.getMaskedPan().equals(maskedPan)) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (alreadyAdded) {
                        mCallbackContext.error(CARD_ALREADY_ADDED);
                    } else {
                        mCallbackContext.success();
                    }
                } else {
                    mCallbackContext.success();
                }
            }
            catch (MirConnectionException e)
            {
                mCallbackContext.error(e.getMessage());
            }
        }
        else
        {
            mCallbackContext.error(EMPTY_CONNECTION);
        }
    }

    private void addCard(String encryptedData)
    {
        if(mirConnection != null)
        {
            try
            {
                Intent intent = mirConnection.getEnrollmentIntent(encryptedData);
                // Registers this plugin so that Cordova routes the enrollment activity's result to
                // onActivityResult; it has to happen before startActivityForResult.
                cordova.setActivityResultCallback(this);
                // No result is sent here, so the JavaScript call stays pending until the
                // enrollment activity returns.
                enrollmentCallbackContext = mCallbackContext;
                cordova.getActivity().startActivityForResult(intent, MIR_PAY_CARD_ENROLLMENT_REQUEST);
            }
            catch (MirConnectionException e)
            {
                // If the enrollment intent cannot be built, nothing was started and the call fails
                // at once with the exception message.
                mCallbackContext.error(e.getMessage());
            }
        }
        else
        {
            mCallbackContext.error(EMPTY_CONNECTION);
        }
    }

    private void checkMirPayAvailability(String bankId)
    {
        // The listener may run after execute has returned, so it answers through this local copy
        // rather than through the shared field.
        final CallbackContext callbackContext = mCallbackContext;
        MirApp.openConnection(cordova.getContext(), bankId, new MirApp.IOpenConnectionListener() {
            @Override
            public void onConnectionReady(IMirConnection iMirConnection)
            {
                // Replaces any earlier connection; the other handlers use whichever connection was
                // stored last.
                mirConnection = iMirConnection;
                callbackContext.success();
            }

            @Override
            public void onError(MirConnectionException e)
            {
                Log.d("MIR_PAY", e.getMessage());

                // No connection was made, so every type is an error for the caller.
                callbackContext.error(String.valueOf(e.getType()));
            }
        });
    }

    private void getWalletInfo()
    {
        if(mirConnection != null)
        {
            IMirConnection.HostInfo hostInfo = mirConnection.getHostInfo();
            // Answers with a JSON object holding walletId and deviceId from the host info. Only
            // JSONException from building that object is caught here.
            final JSONObject info = new JSONObject();

            try
            {
                info.put("walletId", hostInfo.getWalletId());
                info.put("deviceId", hostInfo.getDeviceId());

                mCallbackContext.success(info);
            }
            catch(JSONException e)
            {
                mCallbackContext.error(e.getMessage());
            }
        }
        else
        {
            mCallbackContext.error(EMPTY_CONNECTION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed enrollment (result code not OK) answers CANCELLED.
        if (requestCode == MIR_PAY_CARD_ENROLLMENT_REQUEST && resultCode != Activity.RESULT_OK)
        {
            enrollmentCallbackContext.error("CANCELLED");
        }
        else if (requestCode == MIR_PAY_CARD_ENROLLMENT_REQUEST)
        {
            try
            {
                // unpackEnrollmentResult may throw MirConnectionException, which is answered below
                // with its message.
                MirApp.EnrollmentResult result = MirApp.unpackEnrollmentResult(data);

                // Success needs both no error type and a reference id. An error type, when
                // present, is sent in its string form, and a result without an error but lacking a
                // reference id gives NO_REFERENCE_ID.
                if (result.getErrorType() == null)
                {
                    if (result.getReferenceId() != null)
                    {
                        enrollmentCallbackContext.success();
                    }
                    else
                    {
                        enrollmentCallbackContext.error("NO_REFERENCE_ID");
                    }
                }
                else
                {
                    enrollmentCallbackContext.error(result.getErrorType().toString());
                }
            }
            catch (MirConnectionException e)
            {
                enrollmentCallbackContext.error(e.getMessage());
            }
        }

        // Passed on to the base class for every request code, including results that did not come
        // from enrollment, which this method otherwise ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
