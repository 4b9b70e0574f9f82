/*
 * Drives MainActivity under Robolectric against the fixture's stub manager, checking the shown
 * code and countdown, the bell icon's states, registration on start, and the buttons that open
 * other screens. Codes are computed with the same TOTP call the app uses and compared against the
 * real clock. Each time check therefore accepts the values of two seconds, in case a second
 * boundary passes mid-test. idle() runs work queued on the main looper, such as timer ticks and
 * AsyncTask results.
 */
package com.elratia.accessauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elratia.accessauthenticator.requests.AuthenticationRequest;
import com.elratia.accessauthenticator.services.AuthManagerAPI;
import com.elratia.accessauthenticator.services.RequestManager;
import com.elratia.accessauthenticator.settings.SettingsManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppFixture {

    /**
     * The label splits the six-digit code three and three, so "123456" is shown as "123 456".
     */
    private static String shown(String code) {
        return code.substring(0, 3) + " " + code.substring(3);
    }

    /**
     * The bell's state is read from the drawable resource its image was created from.
     */
    private static int bell(MainActivity activity) {
        ImageButton button = activity.findViewById(R.id.alertImagebutton);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The time is the phone's real time: what is shown must match a second between from and now. */
    private static void assertShowsTimeSince(long from, TextView label, TextView clock) {
        long now = System.currentTimeMillis() / 1000L;
        assertTrue(label.getText().toString(), Arrays.asList(shown(codeAt(from)), shown(codeAt(now)))
                .contains(label.getText().toString()));
        // Seconds left in the 30-second step: at 61 seconds, 61 % 30 = 1, so 30 - 1 = 29 is shown.
        assertTrue(clock.getText().toString(), Arrays.asList(String.valueOf(30 - from % 30), String.valueOf(30 - now % 30))
                .contains(clock.getText().toString()));
    }

    @Test
    public void showsTheCurrentCodeAndSecondsLeftEverySecond() throws Exception {
        configure(SECRET, stub.url(), null);
        // Taken before setup, so the check can match either the second setup ran in or a later
        // one.
        long from = System.currentTimeMillis() / 1000L;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView label = activity.findViewById(R.id.label);
        TextView clock = activity.findViewById(R.id.clock);
        assertShowsTimeSince(from, label, clock);
        String seconds = clock.getText().toString();

        // The timer's next tick shows the next second.
        Thread.sleep(1100);
        // The window restarts after the sleep, since the tick may show any second from here on.
        from = System.currentTimeMillis() / 1000L;
        // Runs the timer tick that came due during the sleep.
        idle();
        assertShowsTimeSince(from, label, clock);
        // More than a second has passed, so the countdown must differ from before, even across the
        // wrap from 1 to 30.
        assertNotEquals(seconds, clock.getText().toString());
    }

    @Test
    public void aClosedMainScreenStopsTickingAndListening() throws Exception {
        configure(SECRET, stub.url(), null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        TextView clock = controller.get().findViewById(R.id.clock);
        // After destroy, any further tick or bell change could only come from a timer or listener
        // that was left running.
        controller.pause().stop().destroy();
        String seconds = clock.getText().toString();
        // A request added now must not turn the bell into the counter icon.
        RequestManager.getInstance().add(new AuthenticationRequest(7, "req-1", "Sign in", null));

        Thread.sleep(1100);
        idle();
        // Unchanged text shows that the timer stopped with the activity.
        assertEquals(seconds, clock.getText().toString());
        assertEquals(R.drawable.alert, bell(controller.get()));
        // The progress bar's next window is no longer waiting.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void showsZerosWithoutAGoodSecret() throws Exception {
        // With no settings stored there is no secret to compute a code from.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("000 000", ((TextView) activity.findViewById(R.id.label)).getText().toString());

        // A secret outside the Base32 alphabet makes TOTP throw; zeros are expected again rather
        // than a crash.
        configure("not base32!", stub.url(), null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("000 000", ((TextView) activity.findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void registersThePhoneWhenComingToTheFront() throws Exception {
        configure(SECRET, stub.url(), null);
        // The stub logs each registration with the device and push token, so counting this line
        // tells how often this exact registration happened.
        String registered = "registered device 1 push token " + FirebaseInstanceId.getInstance().getToken();
        int before = Collections.frequency(stub.log(), registered);

        Robolectric.buildActivity(MainActivity.class).setup();

        // One activity start makes exactly one more registration.
        assertEquals(before + 1, Collections.frequency(stub.log(), registered));
    }

    @Test
    public void bellShowsWaitingRequestsEmptyListAndOffline() throws Exception {
        configure(SECRET, stub.url(), null);
        // The trailing 2 is the request's type, the same value NotificationsActivityTest calls
        // PUSH.
        stub.request(DEVICE, 7, "req-1", "Sign in to payroll", 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // One waiting request shows the counter icon.
        assertEquals(R.drawable.alert_counter, bell(controller.get()));

        // The request is rejected while the screen is paused, so the next resume polls and finds
        // nothing waiting.
        controller.pause();
        AuthManagerAPI.getInstance().respondToRequest(new AuthenticationRequest(7, "req-1", null, null),
                AuthManagerAPI.AuthorizationAction.REJECT, SettingsManager.getSettings(app));
        controller.resume();
        // Idled twice so that work queued by the first pass also runs.
        idle();
        idle();
        assertEquals(R.drawable.alert, bell(controller.get()));

        // With the stub stopped the poll fails and the bell shows the connection icon.
        stub.stop();
        controller.pause().resume();
        idle();
        assertEquals(R.drawable.alert_connection, bell(controller.get()));
    }

    @Test
    public void buttonsOpenSettingsAndRequests() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.alertImagebutton).performClick();
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ArrayList<View> settingsButtons = new ArrayList<>();
        // The settings button is found by its label text rather than by an id.
        activity.getWindow().getDecorView().findViewsWithText(settingsButtons,
                activity.getString(R.string.settings), View.FIND_VIEWS_WITH_TEXT);
        settingsButtons.get(0).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
