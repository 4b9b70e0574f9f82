package com.elratia.accessauthenticator;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.os.Looper;

import com.elratia.accessauthenticator.otp.TOTP;
import com.elratia.accessauthenticator.services.RequestManager;
import com.elratia.accessauthenticator.settings.Settings;
import com.elratia.accessauthenticator.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import stub.AuthManagerStub;

/** Starts the authentication manager stand-in for device 1 and resets the app's shared state. */
public abstract class AppFixture {
    protected static final int DEVICE = 1;
    protected static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    protected AuthManagerStub stub;
    protected Application app;

    @Before
    public void startStub() throws Exception {
        // ProgressView animates for ever: with no duration each animation ends on its first frame.
        ValueAnimator.setDurationScale(0f);
        // AsyncTasks run where they are executed; their onPostExecute still goes to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
        NotificationsActivity.active = false;
        MainActivity.setOnline(true);
        app = RuntimeEnvironment.getApplication();
        stub = new AuthManagerStub(0).device(DEVICE, SECRET).start();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Saves the settings through SettingsManager, which registers with the manager. */
    protected void configure(String secret, String manager, String insite) throws Exception {
        SettingsManager.save(app, new Settings(secret, new URL(manager), null,
                insite == null ? null : new URL(insite), DEVICE));
    }

    protected static String unreachableUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected static String codeAt(long seconds) {
        return TOTP.generateTOTP(SECRET, seconds, 30L, 6);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
