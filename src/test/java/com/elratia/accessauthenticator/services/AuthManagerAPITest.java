/*
 * Tests AuthManagerAPI against local HTTP servers: which addresses sendDeviceUUID tries in turn
 * until one answers, and how error replies become JSONException messages. The fixture's stub
 * server answers as the manager and also serves a list of managers. A second JDK HttpServer, built
 * inside the test, answers with the other error shapes.
 */
package com.elratia.accessauthenticator.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elratia.accessauthenticator.AppFixture;
import com.elratia.accessauthenticator.MainActivity;
import com.elratia.accessauthenticator.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerAPITest extends AppFixture {
    private final AuthManagerAPI api = AuthManagerAPI.getInstance();

    @Test
    public void failsOverToTheManagersInsiteListsThenToTheStoredBackups() throws Exception {
        URL dead = new URL(unreachableUrl());
        URL live = new URL(stub.url());
        // The served list names the dead port as primary and the live port after it, so a caller
        // reading that list must pass over its primary entry to get through.
        stub.manager("127.0.0.1", dead.getPort(), false, true).manager("127.0.0.1", live.getPort(), false, false);

        // The second argument is dead and the third is null, so only the fourth argument reaches
        // the live server; the registration must get there through it.
        api.sendDeviceUUID(new Settings(SECRET, dead, null, live, DEVICE), "token-1");
        // The stub logs a registration only after the one-time code passes its check, so this line
        // proves both the route and the code.
        assertTrue(stub.log().contains("registered device 1 push token token-1"));

        // Now the fourth argument is dead too, and the live port is reached only through the
        // third: a list whose first entry is dead.
        api.sendDeviceUUID(new Settings(SECRET, dead, Arrays.asList(dead, live), dead, DEVICE), "token-2");
        assertTrue(stub.log().contains("registered device 1 push token token-2"));

        try {
            // Every address here is dead, so the call must throw CouldNotConnectException and
            // leave MainActivity reporting offline.
            api.sendDeviceUUID(new Settings(SECRET, dead, Collections.singletonList(dead), dead, DEVICE), "token-3");
            fail();
        } catch (CouldNotConnectException expected) {
            assertFalse(MainActivity.isOnline());
        }
    }

    @Test
    public void serverErrorsBecomeJSONExceptionsWithTheServersMessage() throws Exception {
        try {
            // A different secret gives a code the server rejects. The message field of the
            // server's 400 reply becomes the exception message.
            api.sendDeviceUUID(new Settings("JBSWY3DPEHPK3PXP", new URL(stub.url()), null, null, DEVICE), "token");
            fail();
        } catch (JSONException e) {
            assertEquals("Wrong one-time code for device 1", e.getMessage());
        }

        // The other error shape: a nonzero failure with its text in errorMessages; a refused
        // registration here has no body at all.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // PUT, which registration uses, gets a 500 with length -1, meaning no body at all; any
        // other method gets a 500 with the failure and errorMessages body.
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("PUT")) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            byte[] body = "{\"failure\":1,\"errorMessages\":[\"Device is locked\"]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The server was bound to port 0, so the system chose a free port, which is read back here
        // through getAddress.
        Settings settings = new Settings(SECRET, new URL("http://127.0.0.1:" + server.getAddress().getPort()), null, null, DEVICE);
        try {
            // The only text in this reply is the errorMessages entry, and the fetch must surface
            // it as the message.
            api.getOutstandingRequests(settings);
            fail();
        } catch (JSONException e) {
            assertEquals("Device is locked", e.getMessage());
        }
        try {
            api.sendDeviceUUID(settings, "token");
            fail();
        } catch (JSONException e) {
            // With no body to read, the message falls back to the HTTP status code and reason
            // phrase.
            assertEquals("500 Internal Server Error", e.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
