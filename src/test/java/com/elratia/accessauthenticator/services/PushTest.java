/*
 * Runs MyFirebaseMessagingService and HandleNotificationClickService under Robolectric to check
 * what a push does. push() starts the messaging service with an Intent whose string extras carry
 * the push data. appIn() sets how important this process looks to the system. Each test then reads
 * the request count from RequestManager, the notification posted under each uuid's hash, any
 * started activity, and the stub server's log. Whether a push posts a notification or opens
 * NotificationsActivity depends on that importance, on NotificationsActivity.active and on the
 * keyguard's restricted input mode.
 */
package com.elratia.accessauthenticator.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;

import com.elratia.accessauthenticator.AppFixture;
import com.elratia.accessauthenticator.NotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppFixture {

    /**
     * Makes this process the only running one, at the given importance, so the services see the
     * app as in front or cached.
     */
    private void appIn(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private void push(String uuid, String function) {
        Intent intent = new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("message", "Sign in " + uuid).putExtra("uuid", uuid)
                .putExtra("aaUserId", "7").putExtra("function", function);
        // startCommand calls onStartCommand, which turns the string extras into RemoteMessage data
        // and hands it to onMessageReceived before stopping the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification(String uuid) {
        // Looks the notification up by the id uuid.hashCode(), so it relies on the service posting
        // under that id; it gives null when none was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(uuid.hashCode());
    }

    private static int requests() {
        return RequestManager.getInstance().getRequests().size();
    }

    @Test
    public void pushedRequestJoinsTheListAndIsNotifiedInTheBackground() {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("req-1", "2");
        assertEquals(1, requests());
        Notification notification = notification("req-1");
        assertEquals("Sign in req-1", notification.extras.getString(Notification.EXTRA_TEXT));
        // Function 2 gives two actions, and the last test uses the first to approve and the second
        // to reject. Function 1 below gives none.
        assertEquals(2, notification.actions.length);

        push("req-2", "1");
        assertNull(notification("req-2").actions);

        // A repeated uuid adds no second entry, so the count stays at two.
        push("req-1", "2");
        assertEquals(2, requests());
    }

    @Test
    public void pushedRequestOpensTheListWhenTheAppIsInFront() {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        push("req-1", "2");
        // In the foreground the push opens the list instead of posting a notification.
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(notification("req-1"));

        // With NotificationsActivity.active set, a push starts no further activity.
        NotificationsActivity.active = true;
        push("req-2", "2");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Restricted input mode, as on a locked keyguard, brings the notification back even though
        // the app is in front and the list is flagged active.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        push("req-3", "2");
        assertEquals("Sign in req-3", notification("req-3").extras.getString(Notification.EXTRA_TEXT));
    }

    private void click(Notification.Action action) {
        // The action's PendingIntent keeps the Intent it was built with. handleIntent then runs
        // the click service on the test thread.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        Robolectric.buildIntentService(HandleNotificationClickService.class, intent).create().handleIntent();
    }

    @Test
    public void answersFromTheNotification() throws Exception {
        // Both requests are queued for the fixture's device with aaUserId 7, the same id every
        // push carries, so the server can match each answer by uuid and user.
        configure(SECRET, stub.url(), null);
        stub.request(DEVICE, 7, "req-1", "Sign in req-1", 2).request(DEVICE, 7, "req-2", "Sign in req-2", 2);
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("req-1", "2");
        push("req-2", "2");

        click(notification("req-1").actions[0]);
        // The last log line shows that the approval reached the server. The notification is then
        // gone, and only req-2 is left in the list.
        assertEquals("device 1 uuid req-1 approved", stub.log().get(stub.log().size() - 1));
        assertNull(notification("req-1"));
        assertEquals(1, requests());

        Notification.Action reject = notification("req-2").actions[1];
        // With the server stopped, the reject cannot be delivered, and req-2 stays in the list.
        stub.stop();
        click(reject);
        assertEquals(1, requests());
    }
}
