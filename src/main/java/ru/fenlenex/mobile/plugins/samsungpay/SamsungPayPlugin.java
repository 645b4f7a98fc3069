/*
 * Connects JavaScript actions to the Samsung Pay SDK. Each action's result goes back through the
 * Cordova callback of the execute call that asked for it. setSPayServiceParams must run before any
 * other action that touches spay or cardManager, because it is the only place those fields are
 * created. Adding a card and reading wallet info first ask getSamsungPayStatus and continue only
 * on status 2. Each asynchronous method copies the shared static callback into a final local
 * before registering its listener, so later execute calls cannot redirect the answer.
 */
package ru.fenlenex.mobile.plugins.samsungpay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin bridging JavaScript actions to the Samsung Pay SDK; every result is reported
 * through the callback of the execute call that asked for it.
 */
public class SamsungPayPlugin extends CordovaPlugin {

    /**
     * Both stay null until setSPayServiceParams runs; a later call to it replaces both with
     * objects built from the new partner info.
     */
    private SamsungPay spay;
    private CardManager cardManager;
    /**
     * The application context rather than the activity; it is set once in initialize and used for
     * the SDK constructors and the NFC feature check.
     */
    private Context mContext;
    /**
     * Static and overwritten by each execute; a method that waits for an SDK listener keeps its
     * own call's callback, so a listener that answers late reports to the call that started it.
     */
    private static CallbackContext mCallbackContext;

    /**
     * These are exact Build.MODEL strings matched case-sensitively by List.contains; a model
     * listed here passes with no further check.
     */
    private static final String[] MODELS = {"SM-G980F","SM-G985F","SM-G988B","SM-F700F","SM-F900F","SM-G970F","SM-G973F","SM-G975F","SM-G770F","SM-G960F","SM-G965F","SM-G950F","SM-G955F","SM-G935F","SM-G930F","SM-G928F","SM-N970F","SM-N975F","SM-N770F","SM-N960F","SM-N950F","SM-N920C","SM-A715F","SM-A515F","SM-A805F","SM-A705F","SM-A505FM","SM-A405F","SM-A530F","SM-A730F","SM-A720F","SM-A520F","SM-A320F","SM-A710F","SM-A510F","SM-J730F","SM-J530F"};
    /**
     * A model listed here passes only when the device reports the NFC system feature.
     */
    private static final String[] MODELS_NFC_ONLY = {"SM-G920F","SM-G925F","SM-A505FN","SM-A307F","SM-A305F","SM-A205F","SM-A920F","SM-A750FN","SM-A600F","SM-A605F","SM-J610FN","SM-J415F"};


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Must be set before execute runs, since setSPayServiceParams and isPossibleSPayInstall
        // read it.
        mContext = cordova.getActivity().getApplicationContext();
    }

    /**
     * The listener for isSPayAvailable, answering on the given call's callback: status 0 succeeds
     * only on a listed model, status 1 succeeds only for errorReason -357 or -356, status 2 always
     * succeeds, anything else fails with the status.
     */
    private StatusListener sPayStatusListener(final CallbackContext callbackContext) {
        return new StatusListener() {
            @Override
            public void onSuccess(int status, Bundle bundle) {
                switch (status) {
                    case 0:
                        if (isPossibleSPayInstall()) {
                            callbackContext.success();
                        } else {
                            callbackContext.error(status);
                        }
                        break;
                    case 1:
                    {
                        // An empty bundle fails with the status itself, 1. Bundle.getInt returns 0
                        // for a missing key, so a non-empty bundle without errorReason fails with
                        // 0.
                        if (bundle.isEmpty()) {
                            callbackContext.error(status);
                        } else {
                            int errorReason = bundle.getInt("errorReason");
                            switch (errorReason) {
                                case -357:
                                case -356:
                                    callbackContext.success();
                                    break;
                                default:
                                    callbackContext.error(errorReason);
                                    break;
                            }
                        }
                        break;
                    }
                    case 2:
                        callbackContext.success();
                        break;
                    default:
                        callbackContext.error(status);
                        break;
                }
            }
            @Override
            public void onFail(int errorCode, Bundle bundle) {
                callbackContext.error(errorCode);
            }
        };
    }

    /**
     * LOLLIPOP_MR1 is API level 22, so this is true on 22 and above.
     */
    private boolean isHigherAndroidLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    private boolean isPossibleSPayInstall() {
        // Example: "SM-A505F" is in neither list ("SM-A505FM" and "SM-A505FN" are different
        // strings), so the method returns false.
        String deviceModel = Build.MODEL;
        // An empty model skips both lookups and falls through to false.
        if (!deviceModel.isEmpty()) {
            if (Arrays.asList(MODELS).contains(deviceModel)) {
                return true;
            } else if (Arrays.asList(MODELS_NFC_ONLY).contains(deviceModel)) {
                return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
            }
        }
        return false;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch so that even an unsupported action answers through this call's
        // callback.
        mCallbackContext = callbackContext;

        if ("isSPayAvailable".equals(action)) {
            this.isSPayAvailable();
        }
        else if ("setSPayServiceParams".equals(action)) {
            // A missing or non-object first argument throws JSONException out of execute before
            // any callback is answered.
            JSONObject param = args.getJSONObject(0);
            this.setSPayServiceParams(param);
        }
        else if ("addToSamsungPay".equals(action)) {
            JSONObject param = args.getJSONObject(0);
            this.addToSamsungPay(param);
        }
        else if ("canAddCardToSamsungPay".equals(action)) {
            JSONObject param = args.getJSONObject(0);
            this.canAddCardToSamsungPay(param);
        }
        else if ("updateSPay".equals(action)) {
            this.updateSPay();
        }
        else if ("activateSPay".equals(action)) {
            this.activateSPay();
        }
        else if ("getWalletInfo".equals(action)) {
            this.getWalletInfo();
        }
        else {
            mCallbackContext.error("Not supported action");
            return false;
        }
        // True means the action was recognised; for the listener-based actions the real result
        // arrives later on the saved callback.
        return true;
    }

    private void isSPayAvailable() {
        if (isHigherAndroidLollipop()) {
            // Handing over the current callback binds the listener's answer to this call.
            spay.getSamsungPayStatus(sPayStatusListener(mCallbackContext));
        } else {
            // Below API 22 this fails with 0 without touching spay, so this path works even before
            // setSPayServiceParams.
            mCallbackContext.error(0);
        }
    }

    /**
     * Requires both "sPayServiceId" and "issuerNames"; if either is missing, JSONException is
     * thrown before any SDK object is replaced.
     */
    private void setSPayServiceParams(JSONObject param) throws JSONException {
        String serviceID = param.getString("sPayServiceId");

        Bundle bundle = new Bundle();
        bundle.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
        bundle.putString("issuerNames", param.getString("issuerNames"));
        // One PartnerInfo is shared by the status object and the card manager so both act for the
        // same service.
        PartnerInfo partnerInfo = new PartnerInfo(serviceID, bundle);
        spay = new SamsungPay(mContext, partnerInfo);
        cardManager = new CardManager(mContext, partnerInfo);
        mCallbackContext.success();
    }

    private void addToSamsungPay(final JSONObject param) {
        // Copied now because execute overwrites the static field on the next call, possibly before
        // the listener fires.
        final CallbackContext callbackContext = mCallbackContext;
        spay.getSamsungPayStatus(new StatusListener() {
            @Override
            public void onSuccess(int status, Bundle bundle) {
                switch (status) {
                    case 0:
                    // Unlike isSPayAvailable, statuses 0 and 1 both fail here, with errorReason
                    // when the bundle is non-empty (0 if that key is absent).
                    case 1:
                        if (bundle.isEmpty()) {
                            callbackContext.error(status);
                        } else {
                            int errorReason = bundle.getInt("errorReason");
                            callbackContext.error(errorReason);
                        }
                        break;
                    case 2:
                        try {
                            // Only status 2 proceeds to adding the card; a missing cardType,
                            // provider or payload key is reported as an error string.
                            doAddCard(param, callbackContext);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            callbackContext.error("Ошибка в JSON объекте");
                        }
                        break;
                    default:
                        callbackContext.error(status);
                }
            }

            @Override
            public void onFail(int errorCode, Bundle bundle) {
                callbackContext.error(errorCode);
            }
        });
    }

    private void doAddCard(JSONObject param, final CallbackContext callbackContext) throws JSONException {
        // Reads the brand from "cardType" and the tokenization provider from "provider"; a
        // missing key throws JSONException, caught by the caller.
        String cardBrand = param.getString("cardType");
        String tokenizationProvider = param.getString("provider");
        String cardProvisionPayload = param.getString("payload");

        Bundle extraBundle = new Bundle();
        // The provisioning payload travels to the SDK only through this extras key.
        extraBundle.putString("provisionPayload", cardProvisionPayload);
        final AddCardInfo cardInfo = new AddCardInfo(cardBrand, tokenizationProvider, extraBundle);

        cardManager.addCard(cardInfo, new AddCardListener() {
            @Override
            public void onSuccess(int status, Card card) {
                // Answers success whatever the status and card returned.
                callbackContext.success();
            }

            @Override
            public void onFail(int errorCode, Bundle bundle) {
                callbackContext.error(errorCode);
            }

            // Progress reports are ignored; only onSuccess and onFail answer the call.
            @Override
            public void onProgress(int progressStatus, int currentCount, Bundle bundle) {

            }
        });
    }

    private void canAddCardToSamsungPay(JSONObject param) throws JSONException {
        // The answer means: success when no card in the wallet has the given last4Fpan, error -500
        // when one does.
        final CallbackContext callbackContext = mCallbackContext;
        final Bundle extraBundle = new Bundle();
        // A missing key throws before getAllCards is called, so no listener is registered.
        final String last4Fpan = param.getString("last4Fpan");

        // An empty extras bundle is passed, so no filter is given to the card query.
        cardManager.getAllCards(extraBundle, new GetCardListener() {
            @Override
            public void onSuccess(List<Card> list) {
                // No cards at all counts as the card being addable.
                if (list == null || list.isEmpty()) {
                    callbackContext.success();
                    return;
                }
                else {
                    // Search card with specific last4Fpan
                    for (int i = 0; i < list.size(); i++) {
                        Card card = list.get(i);
                        Bundle cardInfo = card.getCardInfo();
                        String pan = cardInfo.getString("last4Fpan");
                        // A card whose info lacks last4Fpan gives a null pan, which matches nothing.
                        if (last4Fpan.equals(pan)) {
                            callbackContext.error(-500);
                            return;
                        }
                    }
                }

                callbackContext.success();
            }

            @Override
            public void onFail(int error, Bundle bundle) {
                // A failed card query is reported as a fixed message string, not the SDK error
                // code.
                callbackContext.error("Не удалось проверить карту");
            }
        });
    }

    private void updateSPay() {
        // Both navigation calls answer once the page is asked for.
        spay.goToUpdatePage();
        mCallbackContext.success();
    }

    private void activateSPay() {
        // Like updateSPay, this answers success as soon as the request is made, not when
        // activation finishes.
        spay.activateSamsungPay();
        mCallbackContext.success();
    }

    private void getWalletInfo() {
        // Two SDK calls are chained: the wallet query runs only after the status check reports 2,
        // and both answer the same saved callback.
        final CallbackContext callbackContext = mCallbackContext;
        spay.getSamsungPayStatus(new StatusListener() {
            @Override
            public void onSuccess(int status, Bundle bundle) {
                switch (status) {
                    case 0:
                    case 1:
                        if (bundle.isEmpty()) {
                            callbackContext.error(status);
                        } else {
                            int errorReason = bundle.getInt("errorReason");
                            callbackContext.error(errorReason);
                        }
                        break;
                    case 2:
                        // The same three key names are read back from the result bundle below.
                        final List<String> params = new ArrayList<>();
                        params.add("walletUserId");
                        params.add("deviceId");
                        params.add("walletDMId") ;
                        spay.getWalletInfo(params, new StatusListener() {
                            @Override
                            public void onSuccess(int status, Bundle bundle) {
                                // A key the SDK does not return gives null; org.json's put with a
                                // null value removes the key, so that field is simply absent from
                                // the result.
                                String deviceId = bundle.getString("deviceId");
                                String walletUserId = bundle.getString("walletUserId");
                                String walletDMId = bundle.getString("walletDMId");
                                JSONObject walletInfo = new JSONObject();
                                try {
                                    walletInfo.put("deviceId", deviceId);
                                    walletInfo.put("walletUserId", walletUserId);
                                    // The result exposes walletDMId under the different key
                                    // "walletUserDMId", which is the name JavaScript must read.
                                    walletInfo.put("walletUserDMId", walletDMId);
                                } catch (JSONException e) {
                                    callbackContext.error(e.getMessage());
                                }
                                callbackContext.success(walletInfo);
                            }

                            @Override
                            public void onFail(int errorCode, Bundle bundle) {
                                callbackContext.error(errorCode);
                            }
                        });
                        break;
                    default:
                        callbackContext.error(status);
                }
            }
            @Override
            public void onFail(int errorCode, Bundle bundle) {
                callbackContext.error(errorCode);
            }
        });
    }
}
