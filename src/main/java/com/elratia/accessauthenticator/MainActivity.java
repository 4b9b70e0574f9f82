/*
 * Shows a six-digit time-based code made from the stored secret, plus the seconds left until it
 * rolls over, and redraws both once a second from a timer that posts back to the main thread.
 * Settings are loaded in onCreate and again on every resume; refresh also retries loading them
 * while they are still null. While resumed, the activity observes RequestManager, asks it to
 * refresh, sends the device token to the server in the background and clears the app's
 * notifications. The observer callbacks switch the notifications button between plain, counter and
 * connection icons, and the static online flag picks the connection icon.
 */
package com.elratia.accessauthenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.elratia.accessauthenticator.otp.TOTP;
import com.elratia.accessauthenticator.requests.AuthenticationRequest;
import com.elratia.accessauthenticator.services.AuthManagerAPI;
import com.elratia.accessauthenticator.services.RequestManager;
import com.elratia.accessauthenticator.settings.Settings;
import com.elratia.accessauthenticator.settings.SettingsManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is an activity that shows a time-based one-time token to the user.
 */

public class MainActivity extends Activity implements RequestManager.RequestObserver {

    private static final String TAG = "MainActivity";

    private Settings settings = null;
    /**
     * Static, so one value is shared by every instance and read by NotificationsActivity through
     * isOnline; it starts true and changes only through setOnline.
     */
    private static boolean online = true;
    private TextView digitLabel;
    private TextView countdownLabel;
    private ImageButton notificationsButton;
    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        digitLabel = findViewById(R.id.label);
        countdownLabel = findViewById(R.id.clock);
        notificationsButton = findViewById(R.id.alertImagebutton);
        settings = SettingsManager.getSettings(this);
        // Draws once right away so the labels are filled before the first timer tick.
        refresh();
        long refreshRate = 1000;
        long now = System.currentTimeMillis();
        // Aligns the first tick to the next whole second: with now = 12,345,678 ms, extraMillis is
        // 678 and delay is 322, so the first refresh falls at 12,346,000.
        long extraMillis = now % refreshRate;
        long delay = refreshRate - extraMillis;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // TimerTask runs on the Timer's own thread, and views may only be touched on the
                // main thread, so the redraw is posted to a main-looper handler.
                Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }, delay, refreshRate);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks, so no refresh is posted to views of a destroyed activity.
        timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on each resume so settings changed while another activity was in front take
        // effect here.
        settings = SettingsManager.getSettings(this);

        // Registered here and removed in onPause, so the icon callbacks arrive only while this
        // screen is in the foreground; the refresh that follows reports back through those
        // callbacks.
        RequestManager.getInstance().addObserver(this);
        RequestManager.getInstance().refreshRequests(this);

        // Send the device UUID to the server

        AsyncTask<Void, Long, String> task = new AsyncTask<Void, Long, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Fetching the token and sending it may block on the network, so both run on
                    // the AsyncTask's background thread, and any failure is only logged.
                    String uuid = FirebaseInstanceId.getInstance().getToken();
                    AuthManagerAPI.getInstance().sendDeviceUUID(settings, uuid);
                } catch (Exception e) {
                    Log.d(TAG, "onResume: Could not send UUID. " + e.getLocalizedMessage());
                }

                return null;
            }
        };

        task.execute((Void)null);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Clears every notification this app has posted.
        notificationManager.cancelAll();

        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume adds it again.
        RequestManager.getInstance().removeObserver(this);
    }

    public void onSettingsButtonPressed(View v) {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    public void onNotificationsButtonPressed(View v) {
        Intent i = new Intent(this, NotificationsActivity.class);
        startActivity(i);
    }

    private void refresh() {

        // getSettings may give null; each tick then retries, and while it stays null the labels
        // keep their last text.
        if (settings == null) {
            settings = SettingsManager.getSettings(this);

            if (settings == null) {
                return;
            }
        }

        // Whole Unix seconds, the same clock value for the countdown and the code.
        long now = System.currentTimeMillis() / 1000;

        int period = 30;
        // Ranges from 1 to 30 and never shows 0: at now = 1,000,007, now % 30 is 17, so 13 seconds
        // are shown; on an exact multiple of 30 it shows 30.
        int countdownSeconds = (int) (period - (now % period));
        countdownLabel.setText(String.valueOf(countdownSeconds));

        String secretKey = settings.getSecret();
        String value;

        if (secretKey != null) {
            try {
                // The same step as the countdown, so the code and the countdown roll over together.
                value = TOTP.generateTOTP(secretKey, now, period, 6);
                // Splits the code after three digits for reading, e.g. "123456" becomes "123 456".
                value = value.substring(0, 3) + " " + value.substring(3);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to generate TOTP, displaying default value.");
                // Only IllegalArgumentException is caught here; the placeholder keeps the same
                // "ddd ddd" shape as a real code.
                value = "000 000";
            }
        } else {
            value = "000 000";
        }

        digitLabel.setText(value);
    }

    @Override
    public void removedRequest(final RequestManager manager, int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is not used; the icon goes back to plain only once the manager holds
                // no requests.
                if (manager.getRequests().size() == 0) {
                    notificationsButton.setImageResource(R.drawable.alert);
                }
            }
        });
    }

    @Override
    public void addedRequest(RequestManager manager, AuthenticationRequest request, int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any added request switches to the counter icon, whatever the count.
                notificationsButton.setImageResource(R.drawable.alert_counter);
            }
        });
    }

    @Override
    public void refreshFinished(RequestManager manager) {
        // Being offline takes precedence over the request count; when online with requests still
        // pending, the icon is left as addedRequest set it.
        if (!online) {
            notificationsButton.setImageResource(R.drawable.alert_connection);
        } else if (manager.getRequests().size() == 0) {
            notificationsButton.setImageResource(R.drawable.alert);
        }
    }

    public static void setOnline(boolean state) {
        online = state;
    }

    public static boolean isOnline() {
        return online;
    }
}
