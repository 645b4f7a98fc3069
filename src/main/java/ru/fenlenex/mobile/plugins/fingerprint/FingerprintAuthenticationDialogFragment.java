/*
 * Shows the fingerprint dialog with the texts and package name that FingerprintPlugin holds in
 * static fields, and keeps the sensor listening through FingerprintUiHelper only while the
 * fragment is resumed. The helper calls back into this fragment, which passes a success or an
 * error code on to FingerprintPlugin's static methods. A tap on the button also answers the
 * plugin, with the last error code the helper set or cancel. mAnswered stops onError from
 * answering again once a success, a tap or an earlier error has answered.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Диалог сканирования отпечатка: показывает тексты плагина, слушает сканер, пока открыт, и передаёт
 * плагину результат распознавания или код, с которым пользователь закрыл диалог.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {

    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;
    /**
     * The code the button hands to the plugin: the last error the sensor reported, cancel until
     * then.
     */
    private int mButtonClickEventMsg = FingerprintManager.FINGERPRINT_ERROR_CANCELED;
    /**
     * Set once the plugin has been given a result, so the cancel that stopListening reports when
     * the dialog closes does not answer JS a second time.
     */
    private boolean mAnswered;

    public FingerprintAuthenticationDialogFragment() {
    }

    /**
     * Call this before the dialog resumes: onResume hands the stored object to startListening, so
     * a later call only takes effect on the next resume.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        Resources resources = context.getResources();
        String packageName = FingerprintPlugin.packageName;
        // Layout and view ids are looked up by name in the plugin's package at run time, so a
        // renamed resource is not caught at compile time; getIdentifier answers 0 for an unknown
        // name.
        View view = inflater.inflate(resources.getIdentifier("fingerprint_dialog_container", "layout", packageName), container, false);

        if (FingerprintPlugin.mDialogTitle != null) {
            getDialog().setTitle(FingerprintPlugin.mDialogTitle);
        }
        TextView description = view.findViewById(resources.getIdentifier("fingerprint_description", "id", packageName));
        if (FingerprintPlugin.mDialogMessage != null) {
            description.setText(FingerprintPlugin.mDialogMessage);
        } else {
            description.setVisibility(View.GONE);
        }
        TextView status = view.findViewById(resources.getIdentifier("fingerprint_status", "id", packageName));
        if (FingerprintPlugin.mDialogHint != null) {
            status.setText(FingerprintPlugin.mDialogHint);
        }
        Button button = view.findViewById(resources.getIdentifier("cancel_button", "id", packageName));
        button.setAllCaps(FingerprintPlugin.mButtonTextAllCaps);
        // mAnswered is set before dismiss, because dismissing pauses the fragment, and the cancel
        // that stopListening reports must then be ignored by onError.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnswered = true;
                FingerprintPlugin.onError(mButtonClickEventMsg);
                dismiss();
            }
        });
        ImageView icon = view.findViewById(resources.getIdentifier("fingerprint_icon", "id", packageName));

        // The helper receives the icon, status text and button, with this fragment as its
        // Callback, so it must be built after those views are found.
        mFingerprintUiHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(context,
                context.getSystemService(FingerprintManager.class)).build(icon, status, button, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening follows the resumed state: onPause stops it, so the sensor is not held while
        // the dialog is paused.
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
        // Marked as answered before dismiss for the same reason as the button: the pause that
        // dismiss causes stops listening and may report an error.
        mAnswered = true;
        FingerprintPlugin.onAuthenticated(result);
        dismiss();
    }

    @Override
    public void setButtonClickEventMsg(int msg) {
        mButtonClickEventMsg = msg;
    }

    @Override
    public void onError(int errorCode) {
        // Only the first error reaches the plugin; any later ones, such as the cancel that follows
        // a success or a tap, are dropped.
        if (!mAnswered) {
            mAnswered = true;
            FingerprintPlugin.onError(errorCode);
        }
    }
}
