/*
 * Runs a full-screen QR scanner that decodes codes either from camera frames or from an image
 * picked in the gallery, using ZXing limited to the QR format. The camera opens once the preview
 * surface exists and permission is granted. Each frame handed to onPreviewFrame starts a
 * Recognizer thread, and the isProcessQR flag blocks further frames until that decode fails. A
 * decoded text goes to the helper's result handler on the UI thread: success writes the text into
 * the launching intent and finishes with RESULT_OK, while a rejected code shows an error mark for
 * 500 ms and asks for the next frame. The static activity field lets closeQRScanner finish the
 * shown instance from outside. ScannerLayout builds the whole UI in code, and callers can replace
 * its texts through an intent extra.
 */
package com.altatro.paycontrol.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.altatro.paycontrol.sdk.camera.CameraManager;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * QR scanner activity that decodes QR codes from the camera preview or from a gallery image using ZXing.
 */
public class PCQRScannerActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "PCQRScannerActivity";

    /**
     * Message slots in the same order as the default text arrays; each constant's ordinal is the
     * index into localizationMsgs, so reordering or inserting constants shifts which text each one
     * reads, and a key in the QR_LOCALIZATION_MSG extra must match a constant name exactly.
     */
    public enum LocalizationMsgEnum {
        MSG_OK,
        MSG_CANCEL,
        MSG_CLOSE,
        MSG_PERMISSION_NOT_GRANTED,
        MSG_REQUEST_CAMERA_PERMISSION,
        MSG_QR_CODE_NOT_VALID,
        MSG_FILE_NOT_FOUND,
        MSG_BITMAP_NOT_VALID
    }

    /**
     * Distinguishes the gallery pick in onActivityResult; REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
     * below does the same for the camera permission answer in onRequestPermissionsResult.
     */
    protected static final int REQUEST_CODE_IMAGE_PICK = 15003;
    /**
     * Cached by getSizes; because it is static, onCreate sets it back to null so each new instance
     * looks the display up again.
     */
    private static Display display;
    protected static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 15002;
    /**
     * Intent extra keys: title, text and localization are read in onCreate, while the scan result
     * and key flag are written into the result intent by finishActivity.
     */
    protected static final String QR_TITLE = "qr_title";
    protected static final String QR_TEXT = "qr_text";
    protected static final String QR_LOCALIZATION_MSG = "localizationMsgs";
    protected static final String QR_SCAN_RESULT = "qr_scan_result";
    protected static final String QR_SCAN_KEY = "qr_scan_key";

    /**
     * The scanner instance currently shown, set in onCreate and cleared by cancel and
     * finishActivity; closeQRScanner finishes it and openFilePicker starts the picker through it.
     */
    private static Activity activity;
    /**
     * True while the permission explanation flow is running, so repeated showDialogForPermission
     * calls open only one dialog.
     */
    private boolean isPermission;
    /**
     * Whether the preview surface exists; onResume starts the camera directly when it does, and
     * otherwise waits for surfaceCreated.
     */
    private boolean hasSurface;
    protected static final int BTN_BACK_ID = 1;
    private SurfaceView surfaceView;
    /**
     * Written by the Recognizer thread and then read inside the runnable it posts to the UI
     * thread.
     */
    private Result rawResult;
    /**
     * Recreated in every onResume and released in onPause, so it is never reused across a pause.
     */
    private CameraManager cameraManager;
    /**
     * True while a frame is being decoded and after a successful scan; onPreviewFrame(byte[])
     * drops frames while it is set.
     */
    private boolean isProcessQR;

    /**
     * Handles message 0, posted 500 ms after a rejected code: it puts the caller's info text back
     * and hides the error mark. Any exception thrown while doing so is caught and ignored.
     */
    private Handler activity_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                PCLog.logInfo(TAG, "== handleMessage");

                // restore the default info text
                txt_scan_info.setText(qrText);
                errorView.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    };
    private ProgressBar progressBar;
    private View errorView;
    private String qrText;
    private TextView txt_scan_info;
    private ScannerLayout scannerView;
    /**
     * Filled lazily by getLocalizationMsgs; null means the locale defaults have not been chosen
     * yet.
     */
    private String[] localizationMsgs = null;

    /**
     * Returns true only if an instance was registered. The static reference is cleared even when
     * the activity was already finishing, so a second call returns false.
     */
    protected static boolean closeQRScanner() {
        if (activity != null) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
            activity = null;
            return true;
        }
        return false;
    }

    /**
     * Scales dp by densityDpi / 160 and rounds, e.g. 56 dp at 480 dpi gives 56 * 3 = 168 px.
     */
    public static int convertDpToPixels(float dp, Context context) {
        return Math.round(dp * ((float) context.getResources()
                .getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Finish the current activity and return the QR code value as a result
     */
    private void finishActivity(String value, boolean isKey) {
        // The launching intent is reused as the result, so the caller gets back its own extras
        // (title, text, messages) alongside the two result extras.
        Intent intent = getIntent();

        intent.putExtra(QR_SCAN_RESULT, value);
        intent.putExtra(QR_SCAN_KEY, isKey);

        // The process-scan callback is notified before the result is set, and only when
        // getInstance() returns an instance and a callback is registered.
        if (PayControl.getInstance() != null) {
            if (PayControlHelper.getProcessQRScanCallback() != null) {
                PayControlHelper.getProcessQRScanCallback().successCodeHasBeenScanned(value, isKey);
            }
        }
        setResult(Activity.RESULT_OK, intent);
        // Cleared before finish so closeQRScanner no longer sees this instance.
        activity = null;
        finish();
    }

    /**
     * Looks the text up by the constant's ordinal. A null constant or an ordinal past the array
     * gives an empty string, e.g. MSG_CLOSE (ordinal 2) reads "Close" with the English defaults.
     */
    private String getLocalizationMsg(LocalizationMsgEnum enumVal) {
        if (enumVal != null && enumVal.ordinal() < getLocalizationMsgs().length)
            return getLocalizationMsgs()[enumVal.ordinal()];
        return "";
    }

    /**
     * Picks the defaults once per instance, by locale; later calls return the same array, which
     * setLocalizationMsg edits in place.
     */
    private String[] getLocalizationMsgs() {
        if (localizationMsgs != null) {
            return localizationMsgs;
        }
        // Both arrays hold eight entries in LocalizationMsgEnum order, so a new constant needs an
        // entry in each array.
        if (CommonUtils.isCyrillicLocale()) {
            localizationMsgs = new String[] {
                    "Хорошо",
                    "Отмена",
                    "Закрыть",
                    "Нет разрешения на использование камеры",
                    "Для корректной работы приложения необходимо дать свое разрешение на использование камеры",
                    "Код не может быть использован",
                    "Файл не найден",
                    "Файл не является изображением"
            };
        } else {
            localizationMsgs = new String[] {
                "Ok",
                "Cancel",
                "Close",
                "There is no permission to use camera",
                "We need permission to use the camera to scan QR-Code. Now we will ask you about it",
                "This code can not be used",
                "File not found",
                "File is not an image"
            };
        }

        return localizationMsgs;
    }

    /**
     * Opens the driver, starts the preview and asks for a frame, passing this activity as the
     * receiver. When checkPermission returns false, the explanation dialog is shown instead.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A call while the camera is already open only shows the controls again, so a late surface
        // callback does not reopen the driver.
        if (cameraManager.isOpen()) {
            scannerVisible(true);
            PCLog.logInfo(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            // Also passes whether the OS version predates runtime permissions.
            if (cameraManager.checkPermission(surfaceHolder, this, isOldCamera())) {
                cameraManager.openDriver(surfaceHolder);
                cameraManager.startPreview();
                cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
            } else {
                showDialogForPermission();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            PCLog.logError(TAG, ioe.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            PCLog.logErrorWithThrowable(TAG, "Unexpected error initializing camera", e);
        }
    }

    /**
     * Runtime permissions begin at API 23 (M), so true means the device is older than that.
     */
    private boolean isOldCamera() {
       return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Because && binds tighter than ||, this is true when there is no intent, or when the intent
     * has neither a data URI nor clip data; onActivityResult then skips decoding.
     */
    private boolean isPhoto(Intent data) {
        return data == null || data.getData() == null && data.getClipData() == null;
    }

    /**
     * Takes the first clip item when clip data is present and the single data URI otherwise. An
     * empty clip or any exception gives null, which the caller reports as file not found.
     */
    private Uri onPictureReturnedFromGallery(Intent data) {
        try {
            ClipData clip = data.getClipData();
            List<Uri> mArrayUri = new ArrayList<>();

            if(clip == null) {
                return data.getData();
            } else {
                if(clip.getItemCount() > 0) {
                    return clip.getItemAt(0).getUri();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void openFilePicker() {

        // Asks for one image from external media; the answer comes back to onActivityResult under
        // REQUEST_CODE_IMAGE_PICK.
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // EXTRA_ALLOW_MULTIPLE exists from API 18, and false requests a single image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }

        activity.startActivityForResult(gallery, REQUEST_CODE_IMAGE_PICK);
    }

    /**
     * Parses lines of KEY=value, e.g. "MSG_OK=Fine\nMSG_CANCEL=Back". A line whose split on = does
     * not yield exactly two parts is skipped, such as a value containing = or an empty value. An
     * unknown key makes valueOf throw; that exception is ignored so the remaining lines still
     * apply.
     */
    private void parseLocalizationMsgs(String localizationMsgs) {
        if (localizationMsgs != null && !localizationMsgs.isEmpty()) {
            String[] allMsgs = localizationMsgs.split("\n");
            if (allMsgs != null && allMsgs.length > 0) {
                for (String msgs : allMsgs) {
                    String[] splitMsg = msgs.split("=");
                    if (splitMsg != null && splitMsg.length == 2) {
                        String key = splitMsg[0];
                        String value = splitMsg[1];
                        try {
                            setLocalizationMsg(LocalizationMsgEnum.valueOf(key), value);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces a text only when the new one is shorter than four times the current one. With the
     * English defaults MSG_OK ("Ok", 2 characters) accepts up to 7 characters, so "Fine" is kept
     * and an eight-character value is silently dropped. The limit is measured against the current
     * value, so an accepted replacement changes the limit for a later line with the same key.
     */
    private void setLocalizationMsg(LocalizationMsgEnum enumVal, String value) {
        if (enumVal != null && enumVal.ordinal() < getLocalizationMsgs().length
                && value.length() < getLocalizationMsg(enumVal).length() * 4)
            getLocalizationMsgs()[enumVal.ordinal()] = value;
    }

    /**
     * A single-button dialog that is not cancelable, so it can be closed only through the Close
     * button and its callback.
     */
    private void showMessageDenied(final String message, DialogInterface.OnClickListener okCallback) {
        new AlertDialog.Builder(PCQRScannerActivity.this)
                .setMessage(message)
                .setPositiveButton(getLocalizationMsg(LocalizationMsgEnum.MSG_CLOSE), okCallback)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Not cancelable, so back presses and outside touches do not dismiss it; it closes only
     * through its OK or Cancel button.
     */
    private void showMessageOKCancel(final String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(PCQRScannerActivity.this)
                .setMessage(message)
                .setPositiveButton(getLocalizationMsg(LocalizationMsgEnum.MSG_OK), okListener)
                .setNegativeButton(getLocalizationMsg(LocalizationMsgEnum.MSG_CANCEL), cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Shared exit for the back key, back arrow and cancel handlers: RESULT_CANCELED with no data.
     */
    protected void cancel() {
        setResult(Activity.RESULT_CANCELED);
        activity = null;
        finish();
    }

    /**
     * Takes display index 1 (y) in portrait and index 0 in landscape; getWidth takes the opposite
     * index. E.g. a 1080x2340 portrait display gives width 1080 and height 2340.
     */
    public int getHeight() {
        return getSizes()[!isLandscape() ? 1 : 0];
    }

    public int getWidth() {
        int[] sizes = getSizes();
        return sizes[isLandscape() ? 1 : 0];
    }

    protected boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A device counts as a tablet only at exactly density 1 with a short side of at least 600 px,
     * or at exactly density 2 with a short side of at least 1600 px; any other density never
     * counts. E.g. density 2 at 1600x2560 qualifies, density 3 at 1440x2560 does not.
     */
    protected boolean isTablet() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        boolean is7InchTablet =
                metrics.density == 1 && Math.min(metrics.widthPixels, metrics.heightPixels) >= 600;
        boolean is10InchTablet =
                metrics.density == 2 && Math.min(metrics.widthPixels, metrics.heightPixels) >= 1600;

        return is7InchTablet || is10InchTablet;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gallery pick is decoded; any other result leaves the scanner as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_IMAGE_PICK) {
                if (!isPhoto(data)) {
                    Uri actualUri = onPictureReturnedFromGallery(data);
                    if (actualUri == null) {
                        txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_FILE_NOT_FOUND));
                    } else {
                        try {
                            // The stream is fully decoded into a Bitmap before it is closed.
                            InputStream inputStream = getContentResolver().openInputStream(actualUri);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();

                            if(bitmap != null) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();

                                // The pixel count decides the progress bar. E.g. 1200x900 gives
                                // 1,080,000, which is above 1,000,000, so the spinner shows until
                                // the Recognizer hides it.
                                int size = width * height;
                                int[] pixels = new int[size];
                                PCLog.logError("QR","size = "+size);
                                if (size > 1000000) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                                // ARGB pixels are copied out so the bitmap can be recycled before
                                // decoding runs on another thread.
                                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                                bitmap.recycle();
                                // Starts an RGB Recognizer directly; unlike
                                // onPreviewFrame(byte[]), this path does not check isProcessQR
                                // first.
                                onPreviewFrame(pixels, new Point(width, height));
                            } else {
                                txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_BITMAP_NOT_VALID));
                            }
                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                            txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_BITMAP_NOT_VALID));
                        }
                    }
                }
            }
        }
    }

    protected void onBackClick(View v) {
        cancel();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    protected void onCancel(View v) {
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view is built, so closeQRScanner and openFilePicker can reach this
        // instance.
        activity = this;
        isPermission = false;

        // reset sizes
        display = null;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Portrait is forced, so getSizes normally reports portrait dimensions.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // ScannerLayout's constructor casts its context to this activity to call isTablet, so it
        // has to be built with this.
        scannerView = new ScannerLayout(this);

        setContentView(scannerView);

        // Without extras the title and text are empty and no localization overrides apply.
        String title = getIntent().getExtras() != null ?
                getIntent().getExtras().getString(QR_TITLE) : "";
        qrText = getIntent().getExtras() != null ?
                getIntent().getExtras().getString(QR_TEXT) : "";
        String parameterLocalizationMsgs = getIntent().getExtras() != null ?
                getIntent().getExtras().getString(QR_LOCALIZATION_MSG) : null;
        // Overrides are applied before any message text is read, including the one chosen for the
        // first dialog.
        parseLocalizationMsgs(parameterLocalizationMsgs);


        txt_scan_info = scannerView.getInfoView();
        txt_scan_info.setText(qrText);

        TextView txt_title = scannerView.getTitleView();
        txt_title.setText(title);

        errorView = scannerView.getErrorView();

        progressBar = scannerView.getProgressBar();

        ImageView btn_back = scannerView.getBackButton();
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // On APIs below 16 this button is not attached to the layout, so it cannot be clicked.
        ImageView btn_gallery = scannerView.getGalleryButton();
        btn_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        // The preview SurfaceView goes inside the black background frame, which is the first
        // child, so the controls added after it draw on top.
        FrameLayout layout = scannerView.getBackgroundFrame();
        surfaceView = new SurfaceView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(layoutParams);
        layout.addView(surfaceView);
        // The surface does not exist yet; surfaceCreated sets this flag and starts the camera.
        hasSurface = false;

        PCLog.logInfo(TAG, "== onCreate");
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause; onResume builds a new CameraManager.
        cameraManager.stopPreview();
        cameraManager.closeDriver();
        // With no surface, the callback added in onResume is removed, because onResume adds it
        // again.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();

        PCLog.logInfo(TAG, "== onPause");
    }

    /**
     * Entry for YUV frames. Only one decode runs at a time: frames that arrive while isProcessQR
     * is set are dropped, and the Recognizer clears the flag on failure so the next requested
     * frame is decoded. A null frame still starts a Recognizer, which just asks for another frame.
     */
    public void onPreviewFrame(byte[] data, Point cameraResolution) {
        if (!isProcessQR) {
            isProcessQR = true;
            if(data != null){
                scannerVisible(true);
            }
            Recognizer recognizer = new Recognizer(data, cameraResolution);
            recognizer.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PCLog.logInfo(TAG, "== onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // An answer ends the dialog flow, so a later failed check can show the explanation
                // again.
                isPermission = false;
                Map<String, Integer> perm = new HashMap<>();
                // The map is seeded with CAMERA as granted, so the request reads as denied only
                // when the result arrays contain a denied CAMERA entry; an empty result counts as
                // granted.
                perm.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perm.put(permissions[i], grantResults[i]);
                if (perm.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Opened without a holder this time; any failure is only printed.
                        cameraManager.openDriver();
                        cameraManager.startPreview();
                        cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A denial leads to a Close dialog that ends the scanner with RESULT_CANCELED
                    // and clears the static instance.
                    showMessageDenied(
                            getLocalizationMsg(LocalizationMsgEnum.MSG_PERMISSION_NOT_GRANTED),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(Activity.RESULT_CANCELED);
                                    activity = null;
                                    finish();
                                }
                            }
                    );
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new manager on each resume pairs with closeDriver in onPause.
        cameraManager = new CameraManager(getApplication());

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }

        PCLog.logInfo(TAG, "== onResume");
    }

    /**
     * Posts the change to the UI thread because it is also called from Recognizer-driven paths. It
     * skips the post when the info text's shown state already matches, e.g. calling with true
     * while the controls are showing does nothing.
     */
    public void scannerVisible(final boolean visible) {
        if(scannerView.getInfoView().isShown() != visible){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scannerView.setControlsVisible(visible);
                }
            });
        }
    }

    /**
     * Guarded by isPermission, so repeated failed checks in the same flow show one explanation. OK
     * asks the system for CAMERA under REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS; Cancel opens the
     * denial dialog, whose Close finishes with RESULT_CANCELED.
     */
    public void showDialogForPermission() {
        if (!isPermission) {
            // The controls are hidden while the dialog is up.
            scannerVisible(false);
            isPermission = true;
            showMessageOKCancel(
                    getLocalizationMsg(LocalizationMsgEnum.MSG_REQUEST_CAMERA_PERMISSION),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PCQRScannerActivity.this,
                                    new String[]{android.Manifest.permission.CAMERA},
                                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMessageDenied(
                                    getLocalizationMsg(LocalizationMsgEnum.MSG_PERMISSION_NOT_GRANTED),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            isPermission = false;
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }
                                    }
                            );
                        }
                    }
            );
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // A null holder is only logged; initCamera then throws IllegalStateException for it.
        if (surfaceHolder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Makes sure one surface starts the camera only once.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next resume will wait for surfaceCreated again.
        hasSurface = false;
    }

    /**
     * Returns {x, y} of the default display; the display is looked up once and stays cached in the
     * static field until onCreate clears it.
     */
    protected int[] getSizes() {
        int[] sizes = new int[2];

        if (display == null) {
            display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        }

        Point out = new Point();
        display.getSize(out);

        sizes[0] = out.x;
        sizes[1] = out.y;

        return sizes;
    }

    /**
     * Gallery entry: sets isProcessQR so frames that arrive meanwhile are dropped, then decodes
     * the ARGB pixels on a Recognizer thread.
     */
    public void onPreviewFrame(int[] pixels, Point cameraResolution) {
        isProcessQR = true;
        Recognizer recognizer = new Recognizer(pixels, cameraResolution);
        recognizer.start();
    }

    /**
     * One-shot decode thread holding either a YUV frame (bytes) or ARGB pixels (rgb), one per
     * constructor; cameraResolution gives the width and height of that image in both cases.
     */
    public class Recognizer extends Thread {

        private Point cameraResolution;
        private byte[] bytes;
        private int[] rgb;

        public Recognizer(byte[] bytes, Point cameraResolution) {
            this.bytes = bytes;
            this.cameraResolution = cameraResolution;
        }

        public Recognizer(int[] rgb, Point cameraResolution) {
            this.rgb = rgb;
            this.cameraResolution = cameraResolution;
        }

        @Override
        public void run() {
            try {
                LuminanceSource source = null;

                // YUV frames are read over the whole frame, with no crop and no mirroring; only
                // the luminance plane is used.
                if (bytes != null) {
                    source = new PlanarYUVLuminanceSource(bytes, cameraResolution.x, cameraResolution.y, 0, 0,
                            cameraResolution.x, cameraResolution.y, false);
                } else if (rgb != null) {
                    source = new RGBLuminanceSource(cameraResolution.x, cameraResolution.y, rgb);
                }


                // With no data, release the busy flag and ask for the next frame.
                if (source == null) {
                    isProcessQR = false;
                    if (cameraManager != null) {
                        cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                    }
                } else {
                    Map<DecodeHintType, Object> hints = new HashMap<>();

                    // These hints limit the reader to QR codes.
                    Vector<BarcodeFormat> decodeFormats = new Vector<>(1);
                    decodeFormats.add(BarcodeFormat.QR_CODE);

                    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
                    MultiFormatReader reader = new MultiFormatReader();
                    reader.setHints(hints);

                    // HybridBinarizer turns luminance into black and white using local thresholds
                    // before decoding.
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                    // ZXing reports that no code was found by throwing, which lands in the catch
                    // block below.
                    rawResult = reader.decodeWithState(bitmap);

                    if (rawResult != null) {
                        PCLog.logInfo(TAG, "== " + rawResult.getText());
                        // UI updates and the result handler run on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                final String result = rawResult.getText();
                                // The helper decides whether the text is usable: error keeps
                                // scanning, and successFromQR finishes the activity.
                                PayControlHelper.handleQRScanResult(result, new PCQRScanResultCallback() {
                                    @Override
                                    public void error(PCError error) {
                                        txt_scan_info.setText(
                                                getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                                        errorView.setVisibility(View.VISIBLE);
                                        // Removing pending message 0 first means a second rejected
                                        // code within 500 ms restarts the delay instead of queuing
                                        // two restores.
                                        activity_handler.removeMessages(0);
                                        activity_handler.sendEmptyMessageDelayed(0, 500);
                                        // Scanning resumes: the flag is cleared and another frame
                                        // is requested.
                                        isProcessQR = false;
                                        if (cameraManager != null) {
                                            cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                                        }

                                        if (PayControl.getInstance() != null) {
                                            if (PayControlHelper.getProcessQRScanCallback() != null) {
                                                PayControlHelper.getProcessQRScanCallback().wrongCodeHasBeenScanned();
                                            }
                                        }
                                    }

                                    @Override
                                    public void successFromQR(String name, boolean isKey) {
                                        // Drops any pending restore before finishing.
                                        activity_handler.removeMessages(0);
                                        finishActivity(result, isKey);
                                        // Set after finishing so any frame that still arrives is
                                        // dropped.
                                        isProcessQR = true;
                                    }
                                });
                            }
                        });
                    } else {
                        // Same recovery as a failed decode: another frame is requested, and for a
                        // gallery image the invalid-code text shows and the spinner is hidden.
                        isProcessQR = false;
                        if (cameraManager != null) {
                            cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                        }
                        if (rgb != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt_scan_info.setText(
                                            getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }

            } catch (Exception e) {
                // Decode failures, including ZXing's not-found exception, restart frame scanning.
                // For a gallery image the info text reports an invalid code and the spinner is
                // hidden, since no further frame will come for that image.
                isProcessQR = false;

                if (cameraManager != null) {
                    cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                }
                if (rgb != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txt_scan_info.setText(
                                    getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the scanner UI in code: a black background frame for the preview, a hidden center
     * error mark, bottom info text, a spinner, and a top bar with the back arrow, title and
     * gallery button. All sizes are dp or sp values that grow on tablets.
     */
    private static class ScannerLayout extends FrameLayout {

        private TextView infoText;
        private TextView titleText;
        private ImageView backButton;
        private FrameLayout backgroundFrame;
        private ImageView centerImage;
        private ProgressBar progressBar;
        private ImageView galleryButton;

        protected ScannerLayout(Context context) {
            super(context);

            // Top bar height: 56 dp, or 78 dp on tablets.
            int heightPixelsResult = 56;
            if (((PCQRScannerActivity)getContext()).isTablet()) {
                heightPixelsResult = 78;
            }

            int heightPixels = convertDpToPixels(heightPixelsResult, context);

            // Side padding of the top bar and bottom margin of the info text: 8 dp, or 16 dp on
            // tablets.
            int paddingPixelSmallResult = 8;
            if (((PCQRScannerActivity)getContext()).isTablet()) {
                paddingPixelSmallResult = 16;
            }

            int paddingPixelSmall = convertDpToPixels(paddingPixelSmallResult, context);
            int paddingPixelVerySmall = convertDpToPixels(4, context);

            // Button size in dp: 48, or 56 on tablets.
            int isTablet = 48;
            if (((PCQRScannerActivity)getContext()).isTablet()) {
                isTablet = 56;
            }
            int buttonSize = convertDpToPixels(isTablet, context);
            // Text size in sp for the title and info text: 18, or 24 on tablets.
            int textSize = 18;
            if (((PCQRScannerActivity)getContext()).isTablet()) {
                textSize = 24;
            }

            backgroundFrame = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            backgroundFrame.setLayoutParams(params);
            backgroundFrame.setBackgroundColor(Color.BLACK);
            // Added first, so it is the bottom child; the activity puts the preview surface inside
            // it.
            addView(backgroundFrame);

            centerImage = new ImageView(context);
            FrameLayout.LayoutParams centerImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            centerImage.setLayoutParams(centerImageParams);
            byte[] decodedByte = Base64.decode(Icons.centerIcon, Base64.DEFAULT);
            centerImage.setImageBitmap(BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length));
            addView(centerImage);
            // Gravity is set after addView on the same params object, which the view still uses
            // when it is laid out.
            centerImageParams.gravity = Gravity.CENTER;
            // Starts hidden; this is the error view shown for 500 ms after a rejected code.
            centerImage.setVisibility(View.GONE);

            // Bottom Text View
            infoText = new TextView(context);

            FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param2.setMargins(0, 0, 0, paddingPixelSmall);
            param2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            infoText.setLayoutParams(param2);

            infoText.setGravity(Gravity.CENTER);
            infoText.setTextColor(Color.WHITE);
            infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            addView(infoText);

            // Progress bar
            progressBar = new ProgressBar(context);
            FrameLayout.LayoutParams paramsProgress = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsProgress.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(paramsProgress);
            progressBar.setVisibility(View.GONE);
            // Tints the spinner white so it shows against the black background.
            progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
            addView(progressBar);

            // TopLayout
            RelativeLayout topLayout = new RelativeLayout(context);
            // The top bar spans the full width at the toolbar height and is added last, so it
            // draws above the other children.
            final RelativeLayout.LayoutParams topParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels);
            topLayout.setPadding(paddingPixelSmall, 0, paddingPixelSmall, 0);
            topLayout.setLayoutParams(topParam);
            addView(topLayout);

            //// Top Items
            /* back button */
            backButton = new ImageView(context);
            final RelativeLayout.LayoutParams paramButton =
                    new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            paramButton.addRule(RelativeLayout.CENTER_VERTICAL);
            backButton.setPadding(paddingPixelVerySmall, paddingPixelVerySmall, paddingPixelVerySmall, paddingPixelVerySmall);
            // This id is the anchor for the title's RIGHT_OF rule.
            backButton.setId(BTN_BACK_ID);
            backButton.setLayoutParams(paramButton);
            backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            byte[] decodedByteBack = Base64.decode(Icons.backIcon, Base64.DEFAULT);
            backButton.setImageBitmap(BitmapFactory.decodeByteArray(decodedByteBack, 0, decodedByteBack.length));
            topLayout.addView(backButton);

            /* back title text view */
            titleText = new TextView(context);
            RelativeLayout.LayoutParams paramInfo =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            paramInfo.addRule(RelativeLayout.CENTER_VERTICAL);
            // Places the title just right of the back arrow, anchored by BTN_BACK_ID.
            paramInfo.addRule(RelativeLayout.RIGHT_OF, BTN_BACK_ID);
            paramInfo.setMargins(paddingPixelSmall, 0, 0, 0);
            titleText.setLayoutParams(paramInfo);
            titleText.setTextColor(Color.WHITE);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            topLayout.addView(titleText);

            // button gallery
            galleryButton = new ImageView(context);
            final RelativeLayout.LayoutParams galleryButtonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            galleryButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            galleryButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            galleryButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            galleryButton.setPadding(paddingPixelVerySmall, paddingPixelVerySmall, paddingPixelVerySmall, paddingPixelVerySmall);
            galleryButton.setLayoutParams(galleryButtonParams);
            byte[] decodedByteGallery = Base64.decode(Icons.galleryIcon, Base64.DEFAULT);
            galleryButton.setImageBitmap(BitmapFactory.decodeByteArray(decodedByteGallery, 0, decodedByteGallery.length));
            // The gallery button is attached only from API 16; below that the view exists but is
            // never shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                topLayout.addView(galleryButton);
            }
        }

        protected View getErrorView() {
            return this.centerImage;
        }

        protected ImageView getBackButton() {
            return backButton;
        }

        protected ImageView getGalleryButton() {
            return galleryButton;
        }

        protected FrameLayout getBackgroundFrame() {
            return this.backgroundFrame;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        protected TextView getTitleView() {
            return this.titleText;
        }

        protected TextView getInfoView() {
            return this.infoText;
        }

        /**
         * Uses INVISIBLE rather than GONE, so the controls keep their space; bringToFront raises
         * the info text above its siblings, and the error mark and spinner are left as they are.
         */
        protected void setControlsVisible(boolean isVisible) {
            infoText.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            infoText.bringToFront();
            titleText.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            backButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            galleryButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
