/*
 * Calls the wallet's service over a Messenger, blocking the calling thread for each answer. Each
 * call serializes a ServiceCall, attaches a fresh reply Messenger on one shared background looper,
 * then waits on a one-slot queue until the answer arrives or the timeout passes. getAllCards and
 * getEnrollmentIntent send the session id that init stores, so they rely on init having succeeded
 * first. attach swaps the binder in or out, and after attach(null) every call fails as
 * DISCONNECTED.
 */
package com.jaldaro.mirpaysdk.client;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jaldaro.mirpaysdk.data.Card;
import com.jaldaro.mirpaysdk.ipc.CallSerializer;
import com.jaldaro.mirpaysdk.ipc.ResultMessageHelper;
import com.jaldaro.mirpaysdk.ipc.ServiceCall;
import com.jaldaro.mirpaysdk.ipc.ServiceCallResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The connection behind {@link IMirConnection}: calls the wallet's service one message at a time
 * and waits for each answer on a thread of its own, up to {@link #TIMEOUT_MILLIS}. See
 * {@link MirApp} for the protocol.
 */
class MirConnection implements IMirConnection {

    /**
     * How long call waits for each answer before reporting DISCONNECTED.
     */
    static final long TIMEOUT_MILLIS = 10000;

    /**
     * One reply thread shared by all connections, created lazily by replyLooper.
     */
    private static HandlerThread sReplyThread;

    /**
     * Written by attach from the service connection callbacks and read by call on worker threads,
     * hence volatile.
     */
    private volatile Messenger mService;
    private String mSessionId;
    private HostInfo mHostInfo;

    void attach(IBinder service) {
        mService = service == null ? null : new Messenger(service);
    }

    /**
     * Introduces the SDK and the bank; the answer opens the session and tells the host.
     */
    void init(String bankId) throws MirConnectionException {
        Message message = CallSerializer.serializeCall(ServiceCall.init(Version.MAJOR + "." + Version.MINOR));
        message.getData().putString(MirApp.BANK_ID_KEY, bankId);
        try {
            // A missing or malformed payload, or a missing sessionId, ends in INTERNAL_ERROR
            // through the catch below.
            JSONObject answer = new JSONObject(call(message).getPayload());
            mSessionId = answer.getString("sessionId");
            // optString with a null fallback leaves either id null when the wallet omits it.
            mHostInfo = new HostInfo(answer.optString("walletId", null), answer.optString("deviceId", null));
        } catch (JSONException | NullPointerException e) {
            throw new MirConnectionException(MirConnectionException.Type.INTERNAL_ERROR);
        }
    }

    @Override
    public List<Card> getAllCards() throws MirConnectionException {
        ServiceCallResult result = call(CallSerializer.serializeCall(ServiceCall.cardList(mSessionId)));
        try {
            JSONArray cards = new JSONArray(result.getPayload());
            List<Card> list = new ArrayList<>();
            for (int i = 0; i < cards.length(); i++) {
                // Only maskedPan is read from each element; an element without it fails the whole
                // list.
                list.add(new Card(cards.getJSONObject(i).getString("maskedPan")));
            }
            return list;
        } catch (JSONException | NullPointerException e) {
            throw new MirConnectionException(MirConnectionException.Type.INTERNAL_ERROR);
        }
    }

    @Override
    public Intent getEnrollmentIntent(String encryptedData) throws MirConnectionException {
        Intent intent = call(CallSerializer.serializeCall(ServiceCall.addCard(mSessionId, encryptedData))).getIntent();
        if (intent == null) {
            throw new MirConnectionException(MirConnectionException.Type.INTERNAL_ERROR);
        }
        return intent;
    }

    @Override
    public HostInfo getHostInfo() {
        return mHostInfo;
    }

    /**
     * Sends the message and waits for the answer; an error answer becomes its exception.
     */
    private ServiceCallResult call(Message message) throws MirConnectionException {
        // A local copy, so an attach(null) between the check and send cannot null the reference
        // mid-call.
        Messenger service = mService;
        if (service == null) {
            throw new MirConnectionException(MirConnectionException.Type.DISCONNECTED);
        }
        // Capacity one: offer drops any extra reply rather than blocking the reply looper.
        final BlockingQueue<Message> answers = new ArrayBlockingQueue<>(1);
        message.replyTo = new Messenger(new Handler(replyLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns.
                answers.offer(Message.obtain(msg));
            }
        });
        Message answer;
        try {
            service.send(message);
            // poll returns null after TIMEOUT_MILLIS with no answer.
            answer = answers.poll(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RemoteException | InterruptedException e) {
            // A failed send and an interrupted wait both end as DISCONNECTED below.
            answer = null;
        }
        if (answer == null) {
            throw new MirConnectionException(MirConnectionException.Type.DISCONNECTED);
        }
        ServiceCallResult result = ResultMessageHelper.toCallResult(answer);
        // A null type means the answer is not an error.
        MirConnectionException.Type error = MirConnectionException.fromResult(result.getResultType());
        if (error != null) {
            throw new MirConnectionException(error);
        }
        return result;
    }

    /**
     * Synchronized so concurrent calls start at most one reply thread; a dead thread is replaced.
     */
    private static synchronized android.os.Looper replyLooper() {
        if (sReplyThread == null || !sReplyThread.isAlive()) {
            sReplyThread = new HandlerThread("MirConnection-replies");
            sReplyThread.start();
        }
        return sReplyThread.getLooper();
    }
}
