/*
 * Runs the camera preview into the fragment's SurfaceView and tries to read a QR code from each
 * preview frame. When a frame decodes, its text goes as a Uri to the attached activity, if that
 * activity is a SettingsListener. The camera is opened in onResume, only with the camera
 * permission, and released in onPause, while the surface callbacks track whether the display
 * exists. startPreview needs both the camera and the surface and is called from either side, so
 * the preview starts on whichever comes last. Frames without a readable code are ignored.
 */
package com.elratia.accessauthenticator.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.elratia.accessauthenticator.R;
import com.elratia.accessauthenticator.SettingsListener;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview under a ScanWindow and hands the first QR code it reads to the host's
 * SettingsListener as a setup URI.
 */
public class ScannerFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final static String TAG = "ScannerFragment";

    private SettingsListener settingsListener;
    private SurfaceHolder surfaceHolder;
    /**
     * True only between surfaceCreated and surfaceDestroyed; setPreviewDisplay needs a live
     * surface.
     */
    private boolean surfaceReady = false;
    /**
     * Null while paused or when the camera permission is missing.
     */
    private Camera camera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scanner, container, false);
        surfaceHolder = ((SurfaceView) view.findViewById(R.id.preview)).getHolder();
        // The surface comes into being later, so readiness is learnt through these callbacks.
        surfaceHolder.addCallback(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host leaves the listener null, and decoded codes are then dropped.
        if (context instanceof SettingsListener)
            settingsListener = (SettingsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that frames decoded after detaching reach no activity.
        settingsListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without the permission no camera is opened, and startPreview then does nothing.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Camera.open() returns null when there is no back-facing camera, and startPreview's
            // null check covers that case.
            camera = Camera.open();
            startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (camera != null) {
            // The frame callback is removed before release so no frame arrives for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is reset; stopping the camera is left to onPause.
        surfaceReady = false;
    }

    private void startPreview() {
        // Whichever of the camera or the surface arrives second gets past this check and starts
        // the preview.
        if (camera == null || !surfaceReady) return;

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera preview.", e);
        }
    }

    // Preview frames arrive on the main thread, which opened the camera.
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview frames use the camera's default NV21 format, whose first width×height bytes are
        // the luminance plane read here; a 640×480 frame gives a 640×480 grey image.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // HybridBinarizer turns the grey levels into black and white, and decode throws a
            // ReaderException, caught below, when no code is found.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Every frame with a readable code calls storeSettings again, so the listener can
            // receive the same URI many times.
            if (settingsListener != null) settingsListener.storeSettings(Uri.parse(text));
        } catch (ReaderException e) {
            // No QR code in this frame.
        }
    }
}
