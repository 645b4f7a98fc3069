package ru.zaldatia.dbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altatro.paycontrol.sdk.PCQRScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TokenizeActivity;
import com.jaldaro.mirpay.EnrollmentActivity;
import com.samsung.android.sdk.samsungpay.v2.WalletApp;
import com.jaldaro.mirpay.WalletService;

import device.gallery.GalleryActivity;

import javax.imageio.ImageIO;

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
        // The sensor's listening state lives in static fields of this shadow, read through
        // sensorField.
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(hardware);
        sensor.setDefaultFingerprints(enrolled ? 1 : 0);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLockScreen);
        Deque<String> todo = new ArrayDeque<>(Arrays.asList(steps));
        // Single-element arrays let the lambda below keep state from one turn to the next.
        int[] wrongInARow = {0};
        // a success or a lockout ends the sensor's session: it reports nothing more until the app
        // authenticates again
        Object[] ended = {null};
        // Runs on each device turn. A turn does at most one step, and returns while the next step
        // cannot happen yet.
        web.device.add(() -> {
            FingerprintManager.AuthenticationCallback listening = (FingerprintManager.AuthenticationCallback) sensorField("pendingCallback");
            Object session = sensorField("pendingCryptoObject");
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean button = "button".equals(todo.peek());
            // A button step waits for a showing dialog. A finger step waits for a listener whose
            // crypto object differs from the ended session's. So finger steps need the app to
            // authenticate with a crypto object, since a null one matches the initial null, and
            // with a new one after each success or lockout.
            if (todo.isEmpty() || (button ? dialog == null || !dialog.isShowing() : listening == null || session == ended[0])) {
                return;
            }
            // The step is taken off only once it can be done now.
            String step = todo.poll();
            if (button) {
                // Taps the dialog's button by its layout name, looked up in the app's package.
                dialog.findViewById(dialog.getContext().getResources()
                        .getIdentifier("cancel_button", "id", context.getPackageName())).performClick();
            } else if ("right".equals(step)) {
                wrongInARow[0] = 0;
                // Recorded before the success, so this session gets no further steps.
                ended[0] = session;
                sensor.authenticationSucceeds();
            } else if ("wrong".equals(step)) {
                // Each wrong finger is a failure the app sees. With wrong, wrong, right, the count
                // is back to 0.
                sensor.authenticationFails();
                if (++wrongInARow[0] == 5) {
                    // The count restarts with the lockout, so a new session needs five more wrong
                    // fingers to lock out again.
                    wrongInARow[0] = 0;
                    ended[0] = session;
                    listening.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
                }
            } else {
                // An unknown step name throws; it has already been taken off the list.
                throw new IllegalArgumentException("no such fingerprint step: " + step);
            }
        });
    }

    /** What the sensor holds of whoever listens to it now: its callback, its crypto object. */
    private static Object sensorField(String name) {
        try {
            // A missing field fails with IllegalStateException rather than reading as null.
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
        // Installed by package name only, which is all a package lookup needs to find the wallet.
        wallet.packageName = WalletService.PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(wallet);
        Intent intent = new Intent(WalletService.ACTION).setPackage(WalletService.PACKAGE);
        WalletService service = Robolectric.setupService(WalletService.class);
        // A bindService with this exact intent connects straight to the binder from
        // service.onBind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(WalletService.PACKAGE, WalletService.class.getName()), service.onBind(intent));
        // Registers the enrollment screen so the wallet's screen can be played when it opens.
        web.screens.put(EnrollmentActivity.class.getName(), EnrollmentActivity.class);
        // The cards and answers are static, so they are cleared here and no earlier call leaves
        // any behind.
        WalletService.cards.clear();
        for (String pan : cards) {
            // Masked from the first and last four digits: "2200123456781234" gives "2200 **** ****
            // 1234", with "card-" plus the PAN's hashCode as its value. A PAN shorter than four
            // characters throws.
            WalletService.cards.put(pan.substring(0, 4) + " **** **** " + pan.substring(pan.length() - 4), "card-" + pan.hashCode());
        }
        EnrollmentActivity.answers.clear();
        EnrollmentActivity.answers.addAll(Arrays.asList(answers));
    }

    /**
     * Google Play services with its wallet: the NFC feature on or off, the services app on the phone
     * or not, the active wallet's id (none when null), the tokens already in it (as
     * "network:issuerTokenId"); the user answers the wallet's coming add-card screens as given.
     */
    public static void googlePay(Web web, boolean nfc, boolean services, String walletId, List<String> tokens,
            TokenizeActivity.Answer... answers) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The feature and the package are set both ways, so each call decides them whatever came
        // before.
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        PackageInfo servicesApp = new PackageInfo();
        servicesApp.packageName = "com.google.android.gms";
        if (services) {
            packageManager.installPackage(servicesApp);
        } else {
            packageManager.removePackage(servicesApp.packageName);
        }
        // Null means no active wallet.
        TapAndPay.activeWalletId = walletId;
        TapAndPay.tokens.clear();
        for (String token : tokens) {
            // Every given token starts active.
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
        // All flags come from one word. "update" gives installed, needs update, not set up;
        // "setup" gives installed, no update, not set up.
        WalletApp.installed = !"none".equals(app);
        WalletApp.needsUpdate = "update".equals(app);
        WalletApp.setUp = "ready".equals(app);
        WalletApp.cards.clear();
    }

    /**
     * The camera and the gallery for the QR scanner screen: once it shows, the surface is created,
     * the user agrees to its dialogs, and then, as {@code how} says, the camera's preview frames
     * show the image ("camera"), the user picks it in the gallery ("gallery"), or presses back
     * ("back").
     */
    public static void qrScanner(Web web, File image, String how) {
        Web.installActivity(new ComponentName("org.example.gallery", GalleryActivity.class.getName()), galleryFilter());
        web.screens.put(GalleryActivity.class.getName(), GalleryActivity.class);
        // Only the "gallery" way picks the image; any other way sets null.
        GalleryActivity.picked = "gallery".equals(how) ? Uri.fromFile(image) : null;
        // Identity sets kept per scanner instance, so a recreated scanner screen is surfaced and
        // acted on again.
        Set<Activity> surfaced = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Activity> acted = Collections.newSetFromMap(new IdentityHashMap<>());
        // Removed before the new one is added; otherwise both would act on every turn.
        web.device.remove(scannerUser);
        scannerUser = () -> {
            // Does nothing unless a scanner that is not finishing is on top.
            if (!(web.top() instanceof PCQRScannerActivity) || web.top().isFinishing()) {
                return;
            }
            PCQRScannerActivity scanner = (PCQRScannerActivity) web.top();
            View content = scanner.getWindow().getDecorView();
            // The surface is created once per scanner. The callbacks are copied because a callback
            // may change the holder's list while it is called.
            if (surfaced.add(scanner)) {
                SurfaceView surface = find(content, SurfaceView.class);
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing alert dialog is agreed to first, one per turn, before the chosen action.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if ("back".equals(how) && acted.add(scanner)) {
                scanner.onBackPressed();
            } else if ("gallery".equals(how) && acted.add(scanner)) {
                for (View view : all(content)) {
                    if (view instanceof ImageView && view.hasOnClickListeners() && view.getId() != 1) {
                        view.performClick();
                    }
                }
            } else if ("camera".equals(how)) {
                Camera camera = camera(scanner);
                // No frame until the scanner has started the preview.
                if (camera != null && shadowOf(camera).isPreviewing()) {
                    shadowOf(camera).invokePreviewCallback(frame(camera, image));
                }
            }
        };
        web.device.add(scannerUser);
    }

    /** What the user does at the QR scanner now; a later scan replaces it. */
    private static Runnable scannerUser;

    private static IntentFilter galleryFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addDataScheme("content");
        filter.addDataAuthority("media", null);
        return filter;
    }

    /** The camera the scanner's CameraManager opened, or null. */
    private static Camera camera(PCQRScannerActivity scanner) {
        try {
            Field manager = PCQRScannerActivity.class.getDeclaredField("cameraManager");
            manager.setAccessible(true);
            Object cameraManager = manager.get(scanner);
            // A null manager means the scanner has opened no camera yet.
            if (cameraManager == null) {
                return null;
            }
            Field camera = cameraManager.getClass().getDeclaredField("camera");
            camera.setAccessible(true);
            return (Camera) camera.get(cameraManager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The image as a preview frame (NV21: its luminance, then neutral colour), the preview set to its size. */
    private static byte[] frame(Camera camera, File image) {
        try {
            BufferedImage picture = ImageIO.read(image);
            if (picture == null) {
                throw new IllegalArgumentException(image + " is not an image");
            }
            int width = picture.getWidth();
            int height = picture.getHeight();
            Camera.Parameters parameters = camera.getParameters();
            // The preview size is set to the image's size, so the frame's width and height match
            // what the scanner reads.
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
            // NV21 holds width*height luminance bytes plus half as many chroma bytes: 400x400
            // gives 240000.
            byte[] frame = new byte[width * height * 3 / 2];
            // 128 is neutral chroma, so only the luminance written below carries the picture.
            Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = picture.getRGB(x, y);
                    // Luminance as 0.299 R + 0.587 G + 0.114 B in integers: white gives 255, pure
                    // red 255*299/1000 = 76.
                    frame[y * width + x] = (byte) ((((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000);
                }
            }
            return frame;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the text as a QR code image (PNG), as a screen or a printout would show it. */
    public static void writeQr(String text, File file) throws IOException, WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 so that non-ASCII text survives. 400x400 is only the requested size; the loops
        // below use the matrix's own size.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
        BufferedImage picture = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Dark modules are black, light ones white.
                picture.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(picture, "png", file);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // The first match in breadth-first order.
        for (View view : all(root)) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // Breadth-first: the list grows while it is walked, so this must be an index loop, not a
        // for-each.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }

    /** Installs the verification app; the user answers its coming runs as given. */
    public static void installVerifier(Web web, VerificationActivity.Answer... answers) {
        // Registered for the verification action, so the app's intent resolves to this screen.
        Web.installActivity(new ComponentName("ru.obretec.mobile.ebs.gosuslugi", VerificationActivity.class.getName()),
                new IntentFilter("ru.obretec.mobile.ebs.gosuslugi.action.VERIFICATION"));
        web.screens.put(VerificationActivity.class.getName(), VerificationActivity.class);
        VerificationActivity.answers.clear();
        VerificationActivity.answers.addAll(Arrays.asList(answers));
    }
}
