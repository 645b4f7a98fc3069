package com.jaldaro.mirpay;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jaldaro.mirpaysdk.ipc.CallSerializer;
import com.jaldaro.mirpaysdk.ipc.ResultMessageHelper;
import com.jaldaro.mirpaysdk.ipc.ServiceCall;
import com.jaldaro.mirpaysdk.ipc.ServiceCallResult.ResultType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the wallet app's SDK service, another app on the phone (not this project's code). It
 * speaks the protocol MirApp describes and keeps the wallet: its cards, its wallet and device ids,
 * the sessions of the banks that connected. INIT checks the SDK version (same major, at least the
 * minor it needs) and that a bank introduced itself; every other call needs a session INIT opened.
 */
public class WalletService extends Service {
    public static final String PACKAGE = "com.jaldaro.mirpay";
    public static final String ACTION = "com.jaldaro.mirpaysdk.action.BIND";

    /** The SDK versions the wallet speaks: this major, at least this minor. */
    public static int major = 1;
    public static int minimumMinor = 0;
    public static String walletId = "wallet-" + UUID.randomUUID();
    public static String deviceId = "device-" + UUID.randomUUID();
    /** The wallet's cards: card id by masked PAN. */
    public static final Map<String, String> cards = new LinkedHashMap<>();
    /** Open sessions: the bank by session id. */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();

    private HandlerThread thread;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("wallet-sdk-service");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message answer = answer(CallSerializer.deserializeCall(msg), msg.getData().getString("BANK_ID"));
                try {
                    msg.replyTo.send(answer);
                } catch (RemoteException e) {
                    // the caller went away
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }

    static String mask(String pan) {
        return pan.substring(0, 4) + " **** **** " + pan.substring(pan.length() - 4);
    }

    private Message answer(ServiceCall call, String bankId) {
        try {
            if (call.getCallType() == ServiceCall.CallType.INIT) {
                return init(call.getPayload(), bankId);
            }
            if (call.getSessionId() == null || !sessions.containsKey(call.getSessionId())) {
                return ResultMessageHelper.failMessage(ResultType.ERROR_MIRPAY_ACCESS_DENIED);
            }
            switch (call.getCallType()) {
                case CARD_LIST:
                    JSONArray list = new JSONArray();
                    synchronized (cards) {
                        for (Map.Entry<String, String> card : cards.entrySet()) {
                            list.put(new JSONObject().put("cardId", card.getValue()).put("maskedPan", card.getKey()));
                        }
                    }
                    return ResultMessageHelper.fromPayload(list.toString());
                case CARD_DETAILS:
                    synchronized (cards) {
                        for (Map.Entry<String, String> card : cards.entrySet()) {
                            if (card.getValue().equals(call.getPayload())) {
                                return ResultMessageHelper.fromPayload(new JSONObject()
                                        .put("cardId", card.getValue()).put("maskedPan", card.getKey()).toString());
                            }
                        }
                    }
                    return ResultMessageHelper.failMessage(ResultType.ERROR_MIRPAY_INTERNAL_ERROR);
                case ADD_CARD:
                    Intent enrollment = new Intent()
                            .setClassName(PACKAGE, EnrollmentActivity.class.getName())
                            .putExtra(EnrollmentActivity.EXTRA_SESSION, call.getSessionId())
                            .putExtra(EnrollmentActivity.EXTRA_DATA, call.getPayload());
                    return ResultMessageHelper.fromIntent(enrollment);
                default:
                    return ResultMessageHelper.failMessage(ResultType.ERROR_MIRPAY_INTERNAL_ERROR);
            }
        } catch (JSONException e) {
            return ResultMessageHelper.failMessage(ResultType.ERROR_MIRPAY_INTERNAL_ERROR);
        }
    }

    private Message init(String version, String bankId) throws JSONException {
        String[] parts = version == null ? new String[0] : version.split("\\.");
        if (parts.length != 2 || Integer.parseInt(parts[0]) != major) {
            return ResultMessageHelper.failMessage(ResultType.ERROR_MIRPAY_SDK_WRONG_VERSION);
        }
        if (Integer.parseInt(parts[1]) < minimumMinor) {
            return ResultMessageHelper.failMessage(ResultType.ERROR_MIRPAY_SDK_NEED_TO_UPDATE);
        }
        if (bankId == null || bankId.isEmpty()) {
            return ResultMessageHelper.failMessage(ResultType.ERROR_MIRPAY_ACCESS_DENIED);
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, bankId);
        return ResultMessageHelper.fromPayload(new JSONObject()
                .put("sessionId", sessionId).put("walletId", walletId).put("deviceId", deviceId).toString());
    }
}
