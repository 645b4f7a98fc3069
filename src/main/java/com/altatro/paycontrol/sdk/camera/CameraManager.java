package com.altatro.paycontrol.sdk.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import androidx.core.content.ContextCompat;

import com.altatro.paycontrol.sdk.PCQRScannerActivity;

import java.io.IOException;

/**
 * The camera behind the QR scanner: opens it onto the preview surface and hands preview frames,
 * one a request, to the scanner screen.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    private final Context context;
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Tracked here so that start and stop each reach the camera only once per change of state.
     */
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Keeps the surface for a later openDriver() and tells whether the camera may be used: below
     * API 23 the permission came with the install.
     */
    public boolean checkPermission(SurfaceHolder holder, Activity activity, boolean oldCamera) {
        this.holder = holder;
        // oldCamera skips the runtime check; the holder is stored even when permission is refused.
        return oldCamera || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        this.holder = holder;
        openDriver();
    }

    public synchronized void openDriver() throws IOException {
        // A second open is ignored, and the camera already held is kept.
        if (camera != null) {
            return;
        }
        // Opens the first back-facing camera; null means the device has none.
        Camera opened = Camera.open();
        if (opened == null) {
            throw new IOException("No camera to open");
        }
        opened.setPreviewDisplay(holder);
        // Assigned only after the surface is set, so if setPreviewDisplay throws, isOpen stays
        // false.
        camera = opened;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the scanner's onPreviewFrame with the preview's size.
     */
    public synchronized void requestPreviewFrame(final PCQRScannerActivity scanner) {
        if (camera != null && previewing) {
            // This is a one-shot callback: each call delivers at most one frame, so the scanner
            // has to ask again for the next one.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    // The frame's bytes do not carry their dimensions, so the preview size is
                    // passed alongside them.
                    Camera.Size size = frameCamera.getParameters().getPreviewSize();
                    scanner.onPreviewFrame(data, new Point(size.width, size.height));
                }
            });
        }
    }
}
