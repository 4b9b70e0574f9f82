/*
 * Checks NotificationsActivity's request list against the stub manager: loading and
 * pull-to-refresh, pushes from other threads, approving and rejecting, a refused answer, and
 * fingerprint approval. Requests are placed on the stub, then poll() starts MainActivity so that
 * its fetch fills the shared RequestManager the list shows. Answers are checked in the stub's log,
 * and ShadowDialog gives the latest dialog for its message. The fingerprint tests set the sensor,
 * the enrolled fingers and the permission through Robolectric shadows before pressing accept.
 */
package com.elratia.accessauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elratia.accessauthenticator.requests.AuthenticationRequest;
import com.elratia.accessauthenticator.services.AuthManagerAPI;
import com.elratia.accessauthenticator.services.RequestManager;
import com.elratia.accessauthenticator.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest extends AppFixture {
    /**
     * Request types passed to stub.request: a plain approval and one that needs a finger.
     */
    private static final int PUSH = 2;
    private static final int BIOMETRIC = 3;

    private NotificationsActivity start() {
        return Robolectric.buildActivity(NotificationsActivity.class).setup().get();
    }

    /**
     * Gives the list real bounds before rows are read from it.
     */
    private static ListView list(NotificationsActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static View row(NotificationsActivity activity, int position) {
        ListView list = list(activity);
        // Asks the adapter for a new row view, so each call reflects the adapter's current items.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waiting requests come in as MainActivity's poll brings them. */
    private void poll() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsWaitingRequestsAndRefreshesOnPull() throws Exception {
        configure(SECRET, stub.url(), null);
        stub.request(DEVICE, 7, "req-1", "Sign in to payroll", PUSH);
        poll();
        NotificationsActivity activity = start();
        // With the manager reachable the offline note stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.offline_text).getVisibility());
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Sign in to payroll", ((TextView) row(activity, 0).findViewById(R.id.text)).getText().toString());
        // A PUSH request shows no fingerprint label.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.biometrics_label).getVisibility());

        stub.request(DEVICE, 8, "req-2", "Open the vault", BIOMETRIC);
        NotificationsListFragment fragment = (NotificationsListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.notifications_list);
        // Calls the refresh directly, as a pull would; idle() then delivers the fetch result.
        fragment.onRefresh();
        idle();
        assertEquals(2, list(activity).getAdapter().getCount());
        // The new BIOMETRIC request is listed second and shows the label.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.biometrics_label).getVisibility());

        stub.stop();
        // A failed refresh shows the offline note but keeps the two rows already listed.
        fragment.onRefresh();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offline_text).getVisibility());
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void theListTakesPushesFromOtherThreadsInOrderAndLetsGoWhenClosed() throws Exception {
        configure(SECRET, stub.url(), null);
        stub.request(DEVICE, 7, "req-1", "Sign in to payroll", PUSH);
        poll();
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class).setup();
        ListView list = list(controller.get());

        // A refresh's answer waits on the main thread when a push comes in on another.
        ((NotificationsListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.notifications_list)).onRefresh();
        // The push is joined before idle(), so it is already in place when the waiting refresh
        // answer runs; the list must end with both requests, the pushed one second.
        Thread push = new Thread(() -> RequestManager.getInstance().add(new AuthenticationRequest(8, "req-2", "Open the vault", null)));
        push.start();
        push.join();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("req-2", ((AuthenticationRequest) list.getAdapter().getItem(1)).getUuid());

        // Once destroyed, the list must not take further requests.
        controller.pause().stop().destroy();
        RequestManager.getInstance().add(new AuthenticationRequest(9, "req-3", "Open the safe", null));
        idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void answersRequestsAndClosesWhenTheListIsEmpty() throws Exception {
        configure(SECRET, stub.url(), null);
        // Two requests, so the first answer leaves one row and the second empties the list.
        stub.request(DEVICE, 7, "req-1", "Sign in to payroll", PUSH).request(DEVICE, 8, "req-2", "Open the vault", PUSH);
        poll();
        NotificationsActivity activity = start();

        row(activity, 0).findViewById(R.id.accept_button).performClick();
        idle();
        // The stub logs each answer with the device, the uuid and the decision.
        assertTrue(stub.log().contains("device 1 uuid req-1 approved"));
        assertEquals(1, list(activity).getAdapter().getCount());
        // One row is left, so the screen stays open.
        assertFalse(activity.isFinishing());

        row(activity, 0).findViewById(R.id.reject_button).performClick();
        idle();
        assertTrue(stub.log().contains("device 1 uuid req-2 rejected"));
        // Answering the last row closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsADialogAndKeepsTheRowWhenTheManagerRefuses() throws Exception {
        configure(SECRET, stub.url(), null);
        stub.request(DEVICE, 7, "req-1", "Sign in to payroll", PUSH);
        poll();
        // The manager no longer holds the request.
        AuthManagerAPI.getInstance().respondToRequest(new AuthenticationRequest(7, "req-1", null, null),
                AuthManagerAPI.AuthorizationAction.REJECT, SettingsManager.getSettings(app));
        // The list still gets the row from the earlier poll, so it shows a request the manager
        // will refuse.
        NotificationsActivity activity = start();

        row(activity, 0).findViewById(R.id.accept_button).performClick();
        idle();
        // The manager's refusal brings up this dialog, and the row stays for another try.
        assertEquals("Failed to respond to request.", message(ShadowDialog.getLatestDialog()));
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    private ShadowFingerprintManager fingerprint(boolean sensor, int fingers) {
        // Robolectric's fingerprint shadow sets whether a sensor exists and how many fingers are
        // enrolled.
        ShadowFingerprintManager shadow = Shadow.extract(app.getSystemService(FingerprintManager.class));
        shadow.setIsHardwareDetected(sensor);
        shadow.setDefaultFingerprints(fingers);
        return shadow;
    }

    @Test
    public void approvesABiometricRequestWithARecognisedFinger() throws Exception {
        configure(SECRET, stub.url(), null);
        stub.request(DEVICE, 7, "req-1", "Open the vault", BIOMETRIC).request(DEVICE, 8, "req-2", "Open the safe", BIOMETRIC);
        poll();
        // The permission, a sensor and one enrolled finger are all set, since the next test shows
        // each is needed before the dialog opens.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = fingerprint(true, 1);
        NotificationsActivity activity = start();
        // Log size before any answer, used to show that the cancelled attempt sent nothing.
        int answers = stub.log().size();

        // Cancel sends nothing.
        row(activity, 0).findViewById(R.id.accept_button).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows its prompt until a finger is tried.
        assertEquals(activity.getString(R.string.fingerprint_description), message(dialog));
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(answers, stub.log().size());

        row(activity, 0).findViewById(R.id.accept_button).performClick();
        idle();
        // A failed match only changes the message; the dialog stays open for another try.
        sensor.authenticationFails();
        idle();
        assertEquals(activity.getString(R.string.fingerprint_not_recognized), message(ShadowDialog.getLatestDialog()));
        // A match runs the approval task, and req-1 leaves the list.
        sensor.authenticationSucceeds();
        idle();
        assertTrue(stub.log().contains("device 1 uuid req-1 approved"));
        assertEquals(1, list(activity).getAdapter().getCount());

        // Rejecting needs no finger.
        row(activity, 0).findViewById(R.id.reject_button).performClick();
        // No dialog comes up: the rejection goes straight to the manager.
        idle();
        assertTrue(stub.log().contains("device 1 uuid req-2 rejected"));
    }

    @Test
    public void biometricApprovalNeedsASensorThePermissionAndAnEnrolledFinger() throws Exception {
        configure(SECRET, stub.url(), null);
        stub.request(DEVICE, 7, "req-1", "Open the vault", BIOMETRIC);
        poll();
        NotificationsActivity activity = start();
        int answers = stub.log().size();

        // No sensor: a dialog explains why, and nothing is sent.
        fingerprint(false, 0);
        row(activity, 0).findViewById(R.id.accept_button).performClick();
        assertEquals(activity.getString(R.string.fingerprint_not_supported), message(ShadowDialog.getLatestDialog()));

        fingerprint(true, 1);
        // A sensor is present but the permission is denied.
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        row(activity, 0).findViewById(R.id.accept_button).performClick();
        assertEquals(activity.getString(R.string.fingerprint_not_allowed), message(ShadowDialog.getLatestDialog()));

        // A sensor and the permission, but no enrolled finger.
        fingerprint(true, 0);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        row(activity, 0).findViewById(R.id.accept_button).performClick();
        assertEquals(activity.getString(R.string.fingerprint_not_registered), message(ShadowDialog.getLatestDialog()));

        // Idling afterwards shows that none of the three presses queued an answer, and the request
        // stays listed.
        idle();
        assertEquals(answers, stub.log().size());
        assertEquals(1, list(activity).getAdapter().getCount());
    }
}
