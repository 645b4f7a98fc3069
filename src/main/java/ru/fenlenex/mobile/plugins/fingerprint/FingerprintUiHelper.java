/*
 * Drives a fingerprint prompt's icon, message text and button from FingerprintManager
 * authentication callbacks, and reports outcomes through the nested Callback. Callers get an
 * instance from the builder, which holds the context and manager so only the views and callback
 * are passed per build. startListening begins an authentication session and stopListening cancels
 * it. Each system callback swaps drawables, colors and strings looked up by name in
 * FingerprintPlugin.packageName, and tells the Callback which code a button click should report.
 * mResetErrorTextRunnable restores the hint after a transient error, and success reaches the
 * Callback only after a fixed delay.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Разбираем FingerprintManager и создаем правильное отображение виджета.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {
    /**
     * Time a help or not-recognized message stays before mResetErrorTextRunnable restores the
     * hint; errors shown with delayed false are never reset.
     */
    static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Pause between drawing the success icon and text and calling Callback.onAuthenticated, so the
     * success state is visible first.
     */
    static final long SUCCESS_DELAY_MILLIS = 1300;

    private final Context mContext;
    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Button mButton;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;
    /**
     * Static, so it is shared by all helpers: the delayed success runnable reads whichever result
     * was stored last.
     */
    private static FingerprintManager.AuthenticationResult fingerprintResult;

    /**
     * Set to true in stopListening and back to false in startListening; while true,
     * onAuthenticationError leaves the UI and Callback untouched.
     */
    boolean mSelfCancelled;

    /**
     * Конструктор для {@link FingerprintUiHelper }
     */
    private FingerprintUiHelper(Context context, FingerprintManager fingerprintManager,
                               ImageView icon, TextView errorTextView, Button popupButton, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
        mContext = context;
        mButton = popupButton;
    }

    /**
     * Both checks are needed: hardware with no enrolled fingerprint gives false, and
     * startListening then does nothing.
     */
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Returns silently: no session is opened, the icon is not changed and the Callback hears
        // nothing.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A fresh signal per session; stopListening treats a non-null signal as an active session.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);

        // Resources are resolved by name in the package named by FingerprintPlugin.packageName
        // rather than through R constants; an unknown name yields id 0.
        int resId = mContext.getResources()
                .getIdentifier("ic_fp_40px", "drawable",  FingerprintPlugin.packageName);

        mIcon.setImageResource(resId);
    }

    /**
     * Acts only while a session is active, so repeated calls report the cancellation to the
     * Callback once.
     */
    public void stopListening() {
        if (mCancellationSignal != null) {
            // Set before cancel so any error callback that the cancellation triggers is ignored by
            // onAuthenticationError.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;

            mCallback.onError(FingerprintManager.FINGERPRINT_ERROR_CANCELED);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // errString is not shown: any error not caused by stopListening displays the
        // too-many-attempts text with an ok button, and with delayed false it stays until another
        // event changes it.
        if (!mSelfCancelled) {
            mCallback.setButtonClickEventMsg(errMsgId);
            int resId = mContext.getResources().getIdentifier("fingerprint_too_many_attempts", "string", FingerprintPlugin.packageName);

            showError(mErrorTextView.getResources().getString(resId), "ok", false);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
        // Help and failed attempts set the click code to FINGERPRINT_ERROR_CANCELED, so pressing
        // the cancel button then reports a cancellation rather than an authentication error.
        mCallback.setButtonClickEventMsg(FingerprintManager.FINGERPRINT_ERROR_CANCELED);
        showError(helpString, "cancel",true);
    }

    @Override
    public void onAuthenticationFailed() {
        int resId = mContext.getResources().getIdentifier("fingerprint_not_recognized", "string", FingerprintPlugin.packageName);

        mCallback.setButtonClickEventMsg(FingerprintManager.FINGERPRINT_ERROR_CANCELED);
        showError(mIcon.getResources().getString(resId),  "cancel", true);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        fingerprintResult = result;

        // Drops a pending hint reset so it cannot overwrite the success text during the delay.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);

        int resId = mContext.getResources().getIdentifier("ic_fingerprint_success",  "drawable",  FingerprintPlugin.packageName);
        mIcon.setImageResource(resId);

        resId = mContext.getResources().getIdentifier("success_color",  "color",  FingerprintPlugin.packageName);
        mErrorTextView.setTextColor(mErrorTextView.getResources().getColor(resId,null));

        resId = mContext.getResources().getIdentifier("fingerprint_success",  "string",  FingerprintPlugin.packageName);
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(resId));
        // Posted on the icon view, so the Callback runs on that view's thread SUCCESS_DELAY_MILLIS
        // later.
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated(fingerprintResult);
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    /**
     * Restores the idle look: hint color, hint text and the default icon; the button title set by
     * showError is left as it is.
     */
    Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            int resId = mContext.getResources().getIdentifier("hint_color",  "color",  FingerprintPlugin.packageName);
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(resId,null));
            resId = mContext.getResources().getIdentifier("fingerprint_hint",  "string",  FingerprintPlugin.packageName);
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(resId));

            resId = mContext.getResources().getIdentifier("ic_fp_40px",  "drawable",  FingerprintPlugin.packageName);

            mIcon.setImageResource(resId);
        }
    };

    /**
     * buttonTitle is a string resource name such as "cancel", resolved to an id before it is set
     * on the button.
     */
    private void showError(CharSequence error, String buttonTitle, Boolean delayed) {

        int resId = mContext.getResources().getIdentifier("ic_fingerprint_error",  "drawable",  FingerprintPlugin.packageName);
        int buttonTitleId = mContext.getResources().getIdentifier(buttonTitle,  "string",  FingerprintPlugin.packageName);
        mIcon.setImageResource(resId);
        mButton.setText(buttonTitleId);
        mErrorTextView.setText(error);
        resId = mContext.getResources().getIdentifier("warning_color",  "color",  FingerprintPlugin.packageName);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(resId,null));
        // Removing the earlier reset gives each new error its full timeout: errors at 0 ms and
        // 1000 ms reset the hint at 2600 ms, not 1600 ms.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        if (delayed){
            mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
        }
    }

    /**
     * Обратные вызовы с результатом распознавания отпечатка.
     */
    public interface Callback {

        void onAuthenticated(FingerprintManager.AuthenticationResult result);

        /**
         * Receives the code a later button click should report: errMsgId after a hard error,
         * FINGERPRINT_ERROR_CANCELED after help or a failed match.
         */
        void setButtonClickEventMsg(int msg);

        void onError(int errorCode);
    }

    /**
     * Класс для создания экземпляра {@link FingerprintUiHelper}
     */
    public static class FingerprintUiHelperBuilder {
        private final FingerprintManager mFingerprintManager;
        private final Context mContext;

        public FingerprintUiHelperBuilder(Context context, FingerprintManager fingerprintManager) {
            mFingerprintManager = fingerprintManager;
            mContext = context;
        }

        /**
         * Each call creates a new helper sharing the builder's context and manager.
         */
        public FingerprintUiHelper build(ImageView icon, TextView errorTextView, Button popupButton,
                                         Callback callback) {
            return new FingerprintUiHelper(mContext, mFingerprintManager, icon, errorTextView, popupButton,
                    callback);
        }
    }
}
