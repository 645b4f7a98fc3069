package ru.zaldatia.dbo;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TokenizeActivity;
import com.jaldaro.mirpay.EnrollmentActivity;
import com.samsung.android.sdk.samsungpay.v2.WalletApp;
import com.jaldaro.mirpay.WalletService;

import ru.obretec.mobile.ebs.gosuslugi.VerificationActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app, for the start command and the tests: puts the other apps from stubs/
 * in place and plays their screens.
 */
public final class Phone {
    private Phone() {
    }

    /**
     * The fingerprint sensor and lock screen: hardware with the enrolled finger (or none enrolled,
     * or no hardware), a secure lock screen or none, and the phone's key store. Once the app listens
     * to the sensor, the user does each of the steps in turn, one a turn: "right" finger, "wrong"
     * finger (the fifth wrong one in a row locks the sensor out, as a phone does), or "button" (taps
     * the dialog's button).
     */
    public static void fingerprint(Web web, boolean hardware, boolean enrolled, boolean secureLockScreen, String... steps) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(hardware);
        sensor.setDefaultFingerprints(enrolled ? 1 : 0);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLockScreen);
        Deque<String> todo = new ArrayDeque<>(Arrays.asList(steps));
        int[] wrongInARow = {0};
        // a success or a lockout ends the sensor's session: it reports nothing more until the app
        // authenticates again
        Object[] ended = {null};
        web.device.add(() -> {
            FingerprintManager.AuthenticationCallback listening = (FingerprintManager.AuthenticationCallback) sensorField("pendingCallback");
            Object session = sensorField("pendingCryptoObject");
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean button = "button".equals(todo.peek());
            if (todo.isEmpty() || (button ? dialog == null || !dialog.isShowing() : listening == null || session == ended[0])) {
                return;
            }
            String step = todo.poll();
            if (button) {
                dialog.findViewById(dialog.getContext().getResources()
                        .getIdentifier("cancel_button", "id", context.getPackageName())).performClick();
            } else if ("right".equals(step)) {
                wrongInARow[0] = 0;
                ended[0] = session;
                sensor.authenticationSucceeds();
            } else if ("wrong".equals(step)) {
                sensor.authenticationFails();
                if (++wrongInARow[0] == 5) {
                    wrongInARow[0] = 0;
                    ended[0] = session;
                    listening.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
                }
            } else {
                throw new IllegalArgumentException("no such fingerprint step: " + step);
            }
        });
    }

    /** What the sensor holds of whoever listens to it now: its callback, its crypto object. */
    private static Object sensorField(String name) {
        try {
            Field field = ShadowFingerprintManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Installs the wallet app with these cards (PANs) in it and binds its service; the user answers
     * its coming enrollment screens as given.
     */
    public static void installMirPay(Web web, List<String> cards, EnrollmentActivity.Answer... answers) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = WalletService.PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(wallet);
        Intent intent = new Intent(WalletService.ACTION).setPackage(WalletService.PACKAGE);
        WalletService service = Robolectric.setupService(WalletService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(WalletService.PACKAGE, WalletService.class.getName()), service.onBind(intent));
        web.screens.put(EnrollmentActivity.class.getName(), EnrollmentActivity.class);
        WalletService.cards.clear();
        for (String pan : cards) {
            WalletService.cards.put(pan.substring(0, 4) + " **** **** " + pan.substring(pan.length() - 4), "card-" + pan.hashCode());
        }
        EnrollmentActivity.answers.clear();
        EnrollmentActivity.answers.addAll(Arrays.asList(answers));
    }

    /**
     * Google Play services with its wallet: the NFC feature on or off, the active wallet's id (none
     * when null), the tokens already in it (as "network:issuerTokenId"); the user answers the
     * wallet's coming add-card screens as given.
     */
    public static void googlePay(Web web, boolean nfc, String walletId, List<String> tokens, TokenizeActivity.Answer... answers) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        TapAndPay.activeWalletId = walletId;
        TapAndPay.tokens.clear();
        for (String token : tokens) {
            TapAndPay.tokens.put(token, TapAndPay.TOKEN_STATE_ACTIVE);
        }
        web.screens.put(TokenizeActivity.class.getName(), TokenizeActivity.class);
        TokenizeActivity.answers.clear();
        TokenizeActivity.answers.addAll(Arrays.asList(answers));
    }

    /**
     * The phone's model and the Samsung Pay app: "none" (not on the phone), "update" (needs an
     * update), "setup" (not set up yet) or "ready"; its wallet starts empty.
     */
    public static void samsungPay(String model, String app) {
        ShadowBuild.setModel(model);
        WalletApp.installed = !"none".equals(app);
        WalletApp.needsUpdate = "update".equals(app);
        WalletApp.setUp = "ready".equals(app);
        WalletApp.cards.clear();
    }

    /** Installs the verification app; the user answers its coming runs as given. */
    public static void installVerifier(Web web, VerificationActivity.Answer... answers) {
        Web.installActivity(new ComponentName("ru.obretec.mobile.ebs.gosuslugi", VerificationActivity.class.getName()),
                new IntentFilter("ru.obretec.mobile.ebs.gosuslugi.action.VERIFICATION"));
        web.screens.put(VerificationActivity.class.getName(), VerificationActivity.class);
        VerificationActivity.answers.clear();
        VerificationActivity.answers.addAll(Arrays.asList(answers));
    }
}
