package com.jaldaro.mirpaysdk.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jaldaro.mirpaysdk.R;

/**
 * Entry point to the wallet app: checks that it is installed, opens a connection to its SDK service
 * and reads the result of its enrollment screen.
 * <p>
 * The protocol with the wallet app: the client binds the service that answers {@link #ACTION_BIND}
 * in the package named by R.string.remote_service_package_name and talks to it through a Messenger,
 * one {@link com.jaldaro.mirpaysdk.ipc.ServiceCall} a message (CallSerializer), each answered on
 * the message's replyTo (ResultMessageHelper):
 * <ul>
 * <li>INIT: payload "MAJOR.MINOR" from {@link Version}, the bank's id under {@link #BANK_ID_KEY} in
 * the message's data; answered with JSON {"sessionId", "walletId", "deviceId"}.</li>
 * <li>CARD_LIST (the session): answered with a JSON array of {"cardId", "maskedPan"}.</li>
 * <li>ADD_CARD (the session, the bank's encrypted card data): answered with the Intent of the
 * enrollment screen.</li>
 * </ul>
 * The enrollment screen answers RESULT_OK with {@link #EXTRA_REFERENCE_ID} when it added the card,
 * or with {@link #EXTRA_ERROR_TYPE} (an {@link EnrollmentResult.ErrorType} name) when it did not.
 */
public final class MirApp {

    public static final String ACTION_BIND = "com.jaldaro.mirpaysdk.action.BIND";
    public static final String BANK_ID_KEY = "BANK_ID";
    public static final String EXTRA_REFERENCE_ID = "REFERENCE_ID";
    public static final String EXTRA_ERROR_TYPE = "ERROR_TYPE";

    private MirApp() {
    }

    public static boolean isMirPayInstalled(Context context) {
        try {
            // This checks only that the package is installed, not that its service can be bound.
            context.getPackageManager().getPackageInfo(context.getString(R.string.remote_service_package_name), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Binds the wallet's service and introduces the bank to it; the listener hears on the main
     * thread of the connection or of the error.
     */
    public static void openConnection(Context context, final String bankId, final IOpenConnectionListener listener) {
        // Listener calls are posted here so they arrive on the main thread, whichever thread
        // reports the outcome.
        final Handler main = new Handler(Looper.getMainLooper());
        // setPackage makes the intent explicit; binding with an implicit intent throws on newer
        // Android versions.
        Intent intent = new Intent(ACTION_BIND).setPackage(context.getString(R.string.remote_service_package_name));
        final MirConnection connection = new MirConnection();
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Attached before init, because every call fails as DISCONNECTED while no service
                // is set.
                connection.attach(service);
                // init blocks for up to TIMEOUT_MILLIS waiting for a reply, so it runs off the
                // main thread, where onServiceConnected is called.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.init(bankId);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onConnectionReady(connection);
                                }
                            });
                        } catch (final MirConnectionException e) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(e);
                                }
                            });
                        }
                    }
                }, "MirConnection-init").start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail as DISCONNECTED; the listener is not told here.
                connection.attach(null);
            }
        };
        // The install check comes first, so bindService is skipped when the package is absent. The
        // application context ties the binding to the app rather than to the caller.
        boolean bound = isMirPayInstalled(context)
                && context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // Posted rather than called directly, so the listener hears on the main thread and
            // never from inside this call.
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new MirConnectionException(MirConnectionException.Type.DISCONNECTED));
                }
            });
        }
    }

    /**
     * Reads what the enrollment screen answered.
     */
    public static EnrollmentResult unpackEnrollmentResult(Intent data) throws MirConnectionException {
        // A missing result Intent is reported as an internal error.
        if (data == null) {
            throw new MirConnectionException(MirConnectionException.Type.INTERNAL_ERROR);
        }
        String errorType = data.getStringExtra(EXTRA_ERROR_TYPE);
        try {
            // No error extra means success; an unknown error name makes valueOf throw, which is
            // reported as INTERNAL_ERROR.
            return new EnrollmentResult(errorType == null ? null : EnrollmentResult.ErrorType.valueOf(errorType),
                    data.getStringExtra(EXTRA_REFERENCE_ID));
        } catch (IllegalArgumentException e) {
            throw new MirConnectionException(MirConnectionException.Type.INTERNAL_ERROR);
        }
    }

    /**
     * Called on the main thread; when the package is missing or the bind fails, onError gets
     * DISCONNECTED.
     */
    public interface IOpenConnectionListener {
        void onConnectionReady(IMirConnection connection);

        void onError(MirConnectionException e);
    }

    public static final class EnrollmentResult {
        private final ErrorType mErrorType;
        private final String mReferenceId;

        /**
         * Not checked here: both values, or neither, may be null if the screen sent an unexpected
         * combination of extras.
         */
        EnrollmentResult(ErrorType errorType, String referenceId) {
            mErrorType = errorType;
            mReferenceId = referenceId;
        }

        /**
         * Why the card was not added, or null when it was.
         */
        public ErrorType getErrorType() {
            return mErrorType;
        }

        /**
         * The wallet's reference of the added card.
         */
        public String getReferenceId() {
            return mReferenceId;
        }

        /**
         * Matched by name against EXTRA_ERROR_TYPE, so renaming a constant breaks reading results
         * that carry the old name.
         */
        public enum ErrorType {
            CARD_DECLINED,
            CARD_NOT_SUPPORTED,
            INTERNAL_ERROR
        }
    }
}
