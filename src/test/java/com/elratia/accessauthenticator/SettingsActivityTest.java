/*
 * Checks SettingsActivity's two ways to configure the app: typed fields saved with the save
 * button, and a setup QR code that the ScannerFragment reads from fake camera frames. Each save is
 * judged by what SettingsManager stores, by toasts and dialogs, and by whether the activity
 * finishes. The panel tests read each panel's verticalWeight, where the open panel has 1.
 */
package com.elratia.accessauthenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.elratia.accessauthenticator.settings.Settings;
import com.elratia.accessauthenticator.settings.SettingsManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppFixture {
    /**
     * Differs from the secret the stub holds for device 1, so the stub refuses to register with
     * it.
     */
    private static final String OTHER_SECRET = "JBFHX9CSUMMI2IFV";

    private SettingsActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Fills all four fields and saves; idle() then delivers the registration result.
     */
    private void save(String secret, String deviceId, String manager, String insite) {
        ((EditText) activity.findViewById(R.id.secret_key)).setText(secret);
        ((EditText) activity.findViewById(R.id.device_id)).setText(deviceId);
        ((EditText) activity.findViewById(R.id.auth_address)).setText(manager);
        ((EditText) activity.findViewById(R.id.insite_address)).setText(insite);
        activity.findViewById(R.id.save_button).performClick();
        idle();
    }

    /**
     * Null until some save has succeeded.
     */
    private String stored() {
        return SettingsManager.getSettings(app).getSecret();
    }

    private float weight(int view) {
        return ((ConstraintLayout.LayoutParams) activity.findViewById(view).getLayoutParams()).verticalWeight;
    }

    @Test
    public void manualEntryToastsForEachEmptyOrBadField() {
        start();
        // Each call has exactly one bad field, so the latest toast names that field.
        save("", "1", stub.url(), "");
        assertEquals(activity.getString(R.string.toast_key_field_empty), ShadowToast.getTextOfLatestToast());
        save(SECRET, "", stub.url(), "");
        assertEquals(activity.getString(R.string.toast_deviceid_field_empty), ShadowToast.getTextOfLatestToast());
        // An eleven-digit id is rejected as invalid rather than as empty.
        save(SECRET, "99999999999", stub.url(), "");
        assertEquals(activity.getString(R.string.toast_deviceid_field_invalid), ShadowToast.getTextOfLatestToast());
        save(SECRET, "1", "", "");
        assertEquals(activity.getString(R.string.toast_address_field_empty), ShadowToast.getTextOfLatestToast());
        // An address without a scheme is refused as invalid.
        save(SECRET, "1", "manager.example", "");
        assertEquals(activity.getString(R.string.toast_address_field_invalid), ShadowToast.getTextOfLatestToast());
        // None of the bad saves reached storage, and the screen stays open.
        assertNull(stored());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void manualEntryRegistersFetchesBackupsStoresAndCloses() throws Exception {
        // Gives the stub a backup manager entry at its own address, which the save is expected to
        // fetch and store.
        stub.manager("127.0.0.1", new URL(stub.url()).getPort(), false, true);
        start();
        save(SECRET, "1", stub.url(), stub.url());

        assertTrue(activity.isFinishing());
        Settings settings = SettingsManager.getSettings(app);
        assertEquals(SECRET, settings.getSecret());
        assertEquals(DEVICE, settings.getDeviceId());
        assertEquals(new URL(stub.url()), settings.getAuthManagerAddress());
        assertEquals(new URL(stub.url()), settings.getInsiteAddress());
        assertEquals(Collections.singletonList(new URL(stub.url())), settings.getBackupManagerAddresses());
        // Registration is the last thing the stub logged.
        assertTrue(stub.log().get(stub.log().size() - 1).startsWith("registered device 1"));
    }

    @Test
    public void refusedRegistrationShowsADialogButAnUnreachableManagerStillSaves() throws Exception {
        start();
        save(OTHER_SECRET, "1", stub.url(), "");
        // A refusal stores nothing and leaves the screen open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to register with authentication manager", shadowOf(dialog).getMessage().toString());
        assertNull(stored());
        assertFalse(activity.isFinishing());

        // Closed with back, the dialog lets the next save through, as its OK does.
        dialog.cancel();
        idle();
        save(OTHER_SECRET, "1", stub.url(), "");
        // A new dialog shows that the cancelled one did not block this save.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // unreachableUrl gives a loopback port whose socket is already closed, so nothing answers
        // there; the settings are still stored and the screen closes.
        save(OTHER_SECRET, "1", unreachableUrl(), "");
        assertEquals(OTHER_SECRET, stored());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds an NV21 preview frame holding a QR code as tall as the frame: dark modules are 0 and
     * the rest of the luminance plane is 255, while the colour bytes after it stay at the neutral
     * 128.
     */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A square of the frame's height, so for a 640×480 frame the code covers columns 0 to 479.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds width×height luminance bytes followed by half as many colour bytes, so a
        // 640×480 frame takes 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    /**
     * Builds a setup URI whose manager address can be left out, so incomplete codes can be tried.
     */
    private static String setupCode(String deviceId, String manager) {
        Uri.Builder uri = new Uri.Builder().scheme("accessauthenticator").authority("setup")
                .appendQueryParameter("secret", SECRET).appendQueryParameter("deviceid", deviceId);
        if (manager != null) uri.appendQueryParameter("authurl", manager);
        return uri.build().toString();
    }

    @Test
    public void scanningASetupCodeStoresItsSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        // With the camera permission granted, the activity opens on the scanner panel.
        assertEquals(1f, weight(R.id.top_view), 0f);
        SurfaceView preview = activity.findViewById(R.id.preview);
        // Robolectric creates no real surface, so the callbacks are called by hand to let the
        // fragment start its preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera the fragment opened, read from its private field.
        Camera camera = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.top_view), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // Neither this code, which has no manager address, nor the next, whose device id is not a
        // number, may be stored.
        shadowOf(camera).invokePreviewCallback(frame(camera, setupCode("1", null)));
        idle();
        shadowOf(camera).invokePreviewCallback(frame(camera, setupCode("one", stub.url())));
        idle();
        assertNull(stored());

        // A complete code registers, stores its settings and closes the screen.
        shadowOf(camera).invokePreviewCallback(frame(camera, setupCode("1", stub.url())));
        idle();
        assertEquals(SECRET, stored());
        assertEquals(new URL(stub.url()), SettingsManager.getSettings(app).getAuthManagerAddress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void panelsSwitchAndTheScanButtonAsksForTheCamera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // Without the camera permission the manual-entry panel is open.
        assertEquals(1f, weight(R.id.bottom_view), 0f);

        // The scan button first asks for the camera and leaves the panels unchanged.
        activity.findViewById(R.id.top_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(1f, weight(R.id.bottom_view), 0f);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission switches to the scanner panel; controller.get() is read again
        // afterwards.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        activity = controller.get();
        assertEquals(1f, weight(R.id.top_view), 0f);

        // The two buttons switch panels by weight, giving 1 to the open panel and 0 to the other.
        activity.findViewById(R.id.bottom_button).performClick();
        idle();
        assertEquals(1f, weight(R.id.bottom_view), 0f);
        assertEquals(0f, weight(R.id.top_view), 0f);
        activity.findViewById(R.id.top_button).performClick();
        idle();
        assertEquals(1f, weight(R.id.top_view), 0f);
    }
}
