/*
 * Talks JSON over HTTP to the auth manager. Each public call builds a time-based one-time code
 * from the stored secret, sends it through the settings-based perform, and parses the JSON reply.
 * That perform tries the configured manager first; on a connection failure it takes the manager
 * list from the sync endpoint, or the stored backups, and tries each in turn. The URL-based
 * perform opens the connection, updates MainActivity's online flag, writes the body, reads the
 * reply from the normal or error stream, and turns an error payload into a JSONException. The
 * singleton holds no mutable state.
 */
package com.elratia.accessauthenticator.services;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import com.elratia.accessauthenticator.MainActivity;
import com.elratia.accessauthenticator.MyApplication;
import com.elratia.accessauthenticator.otp.TOTP;
import com.elratia.accessauthenticator.requests.AuthenticationRequest;
import com.elratia.accessauthenticator.settings.Settings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthManagerAPI {
    private static final String TAG = "AuthManagerAPI";
    private final String API_PREFIX = "/mfaauthmgr/api/v1";
    public static final AuthManagerAPI instance = new AuthManagerAPI();

    public static AuthManagerAPI getInstance() {
        return instance;
    }

    private AuthManagerAPI() { }

    public void sendDeviceUUID(Settings settings, String uuid) throws JSONException, IOException, CouldNotConnectException {
        int deviceId = settings.getDeviceId();

        String otpSeed = settings.getSecret();
        // Seconds since the epoch are passed to generateTOTP together with a 30-second period and
        // 6 digits.
        long counter = System.currentTimeMillis()/1000L;
        String otp = "";
        try {
            otp = TOTP.generateTOTP(otpSeed, counter, 30L, 6);
        } catch(Exception e) {
            // If the code cannot be generated, the device is not registered and no error reaches
            // the caller.
            return;
        }

        boolean supportsBiometrics = false;
        // FingerprintManager exists only from API 23 (M). Older devices, and newer ones with no
        // fingerprint hardware (no manager), report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = MyApplication.getAppContext();
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            supportsBiometrics = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        }

        JSONObject json = new JSONObject();
        json.put("id", deviceId);
        json.put("otp", otp);
        json.put("uuid", uuid);
        // This is sent as the enum position, so ANDROID goes out as 1.
        json.put("mobileType", MobileType.ANDROID.ordinal());
        json.put("supportsBiometrics", supportsBiometrics);


        // The PUT goes to the device's own id path, with the same id repeated in the body.
        perform(HttpMethod.PUT, settings, "/device/app/mobile/" + deviceId, json);
    }

    public void respondToRequest(AuthenticationRequest request, AuthorizationAction action, Settings settings) throws JSONException, IOException, CouldNotConnectException {
        int deviceId = settings.getDeviceId();

        String otpSeed = settings.getSecret();
        String parameter = "";
        // APPROVE answers with a fresh code; REJECT sends the literal word reject in the same
        // parameter field.
        switch(action) {
            case APPROVE:
                long counter = System.currentTimeMillis()/1000L;
                int period = 30;
                parameter = TOTP.generateTOTP(otpSeed, counter, period, 6);
                break;
            case REJECT:
                parameter = "reject";
                break;
        }


        JSONObject json = new JSONObject();
        json.put("aaUserId", request.getAaUserId());
        json.put("deviceId", deviceId);
        // In org.json, putting a null value removes the key, so no function field is sent.
        json.put("function", null);
        json.put("parameter", parameter);
        json.put("uuid", request.getUuid());

        perform(HttpMethod.POST, settings, "/authentication-request/push", json);
    }

    public List<AuthenticationRequest> getOutstandingRequests(Settings settings) throws IOException, JSONException, CouldNotConnectException {
        int deviceId = settings.getDeviceId();

        String otpSeed = settings.getSecret();

        // Without a stored secret this returns null rather than an empty list, and RequestManager
        // then leaves its list unchanged.
        if(otpSeed == null) return null;

        List<AuthenticationRequest> requests = new ArrayList<>();

        long counter = System.currentTimeMillis() / 1000L;
        int period = 30;
        String otp = TOTP.generateTOTP(otpSeed, counter, period, 6);

        // The device id and the current code form the path, for example
        // /authentication-request/requests/5/123456.
        JSONObject response = perform(HttpMethod.GET, settings, "/authentication-request/requests/" + deviceId + "/" + otp, null);

        JSONArray jsonRequests = response.getJSONArray("requests");

        for(int i = 0; i < jsonRequests.length(); i++) {
            JSONObject jsonRequest = jsonRequests.getJSONObject(i);
            AuthenticationRequest request = new AuthenticationRequest();
            request.setAaUserId(jsonRequest.getInt("aaUserId"));
            request.setUuid(jsonRequest.getString("uuid"));
            // The server's parameter field becomes the message shown in the notification.
            request.setMessage(jsonRequest.getString("parameter"));
            // This indexes values() directly rather than using fromValue, so the number must lie
            // in 0 to 4.
            request.setFunction(AuthenticationRequest.AuthenticationFunction.values()[jsonRequest.getInt("function")]);

            requests.add(request);
        }

        return requests;
    }

    public List<URL> getAvailableAuthManagers(Settings settings) throws IOException, JSONException, CouldNotConnectException {
        URL insiteAddress = settings.getInsiteAddress();

        List<URL> authManagers;
        // With no insite address configured, the caller gets an empty list, so the fallback in
        // perform has no manager to try.
        if(insiteAddress == null) {
            authManagers = new ArrayList<>();
        } else {
            // The sync path is appended to the insite URL's existing path; a port of -1 (none
            // given) keeps the protocol's default.
            URL authManagerAddress = new URL(insiteAddress.getProtocol(), insiteAddress.getHost(), insiteAddress.getPort(), insiteAddress.getFile() + "/insite/mfainsite/authentication_manager_setup/sync");
            // This uses the URL-based perform, so the sync call itself has no fallback, and a
            // connection failure surfaces as CouldNotConnectException.
            JSONObject jsonObject = perform(HttpMethod.GET, authManagerAddress, null);
            authManagers = new ArrayList<>();
            JSONArray jsonResponses = jsonObject.getJSONArray("responses");
            for (int i = 0; i < jsonResponses.length(); i++) {
                JSONObject jsonResponse = jsonResponses.getJSONObject(i);
                String address = jsonResponse.getString("address");
                int port = jsonResponse.getInt("port");
                boolean useSsl = jsonResponse.getBoolean("useSsl");
                boolean primary = jsonResponse.getBoolean("primary");

                String urlString = useSsl ? "https://" : "http://";
                urlString += address + ":" + port;

                URL url = new URL(urlString);
                authManagers.add(url);
            }
        }

        return authManagers;
    }

    private JSONObject perform(HttpMethod method, Settings settings, String endpoint, JSONObject jsonBody) throws IOException, JSONException, CouldNotConnectException {
        URL authManagerUrl = settings.getAuthManagerAddress();
        URL url = concatenate(authManagerUrl, API_PREFIX + endpoint);

        JSONObject response = null;

        // Only connection-level failures trigger the fallback; a JSONException from an error
        // payload goes straight to the caller.
        try {
            response = perform(method, url, jsonBody);
        } catch (IOException|CouldNotConnectException e) {
            // The configured manager is unreachable, so fall back to the other known managers.
            List<URL> authManagerAddresses;
            try {
                // The sync endpoint is asked first, and the stored backup addresses are used only
                // if it cannot be reached; other failures of the sync call propagate.
                authManagerAddresses = getAvailableAuthManagers(settings);
            } catch(CouldNotConnectException syncException) {
                authManagerAddresses = settings.getBackupManagerAddresses();
            }
            // With no list to try, the original failure is rethrown.
            if (authManagerAddresses == null) {
                throw e;
            }

            boolean connected = false;
            for(URL authManager: authManagerAddresses) {
                url = concatenate(authManager, API_PREFIX + endpoint);
                // Managers are tried in list order and the first one that answers wins; only
                // CouldNotConnectException moves on to the next, and other exceptions from a
                // backup propagate.
                try {
                    response = perform(method, url, jsonBody);
                    connected = true;
                    break;
                } catch(CouldNotConnectException backupException) {
                    //Pass
                }
            }

            // An empty list also ends up here, so the caller gets a fresh CouldNotConnectException
            // rather than the first error.
            if(!connected) {
                throw new CouldNotConnectException();
            }
        }

        return response;
    }

    private URL concatenate(URL url, String endpoint) throws MalformedURLException {
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile() + endpoint);
    }

    private JSONObject perform(HttpMethod method, URL url, JSONObject jsonBody) throws IOException, JSONException, CouldNotConnectException {
        HttpURLConnection con = null;

        // The protocol is matched case-insensitively; both branches yield an HttpURLConnection,
        // and the https cast only checks the type.
        if(url.getProtocol().equalsIgnoreCase("http")) {
            con = (HttpURLConnection)url.openConnection();
        }else if(url.getProtocol().equalsIgnoreCase("https")){
            con = (HttpsURLConnection)url.openConnection();
        }

        // Two-second connect and read limits keep an unreachable manager from holding up each step
        // of the fallback loop for long.
        con.setConnectTimeout(2000);
        con.setReadTimeout(2000);
        con.setRequestMethod(method.toString());
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoInput(true);

        if(jsonBody != null) {
            con.setDoOutput(true);
            // A chunk length of 0 asks for the default chunk size, so the body is streamed without
            // a declared length.
            con.setChunkedStreamingMode(0);
        }

        try {
            con.connect();
            // MainActivity's online flag follows each connect attempt, and it is cleared again if
            // reading the reply fails.
            MainActivity.setOnline(true);
        } catch(IOException e) {
            Log.e(TAG, e.getMessage(), e);
            MainActivity.setOnline(false);
            throw new CouldNotConnectException();
        }

        // The body is written after connect and before getResponseCode, which completes the
        // request.
        if(jsonBody != null) {
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            out.writeBytes(jsonBody.toString());
            out.flush();
            out.close();
        }

        JSONObject response = null;
        try {
            int responseCode = con.getResponseCode();
            if(responseCode >= 200 && responseCode <= 299) {
                response = getResponse(con.getInputStream());
            }else {
                // Non-2xx replies are still parsed as JSON, so the server's error payload reaches
                // checkJSONForError.
                InputStream errorStream = con.getErrorStream();
                // An error status with no body has no error stream; its status line is the message.
                if(errorStream == null) throw new JSONException(responseCode + " " + con.getResponseMessage());
                response = getResponse(errorStream);
            }
        }catch(IOException e) {
            Log.e(TAG, e.getMessage(), e);
            MainActivity.setOnline(false);
            throw new CouldNotConnectException();
        }


        // A 2xx body can still report an error, so every parsed reply is checked.
        checkJSONForError(response);

        return response;
    }

    private JSONObject getResponse(InputStream in) throws IOException, JSONException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            br.close();
        }

        return new JSONObject(sb.toString());
    }

    /**
     * Two error shapes are recognised: status "error" with a message, or a non-zero failure with
     * an errorMessages array, whose first entry is used. A missing or mistyped status or failure
     * field counts as no error.
     */
    private void checkJSONForError(JSONObject jsonObject) throws JSONException {
        String errorMessage = null;
        String status = null;
        int failure = 0;
        try {
            status = jsonObject.getString("status");
        } catch(JSONException e) {}

        try {
            failure = jsonObject.getInt("failure");
        } catch(JSONException e) {}

        if(status != null && status.equalsIgnoreCase("error")) {
            errorMessage = jsonObject.getString("message");
        } else if(failure != 0) {
            JSONArray jsonErrorMessages = jsonObject.getJSONArray("errorMessages");
            errorMessage = jsonErrorMessages.getString(0);
        }

        if(errorMessage != null) {
            // Server-reported errors surface as JSONException, so callers handle them together
            // with parse errors.
            throw new JSONException(errorMessage);
        }
    }

    public enum AuthorizationAction {
        APPROVE,
        REJECT
    }

    /**
     * These values are sent by ordinal, so the constant order fixes the numbers: INVALID 0,
     * ANDROID 1, IOS 2.
     */
    private enum MobileType {
        INVALID,
        ANDROID,
        IOS
    }

    /**
     * toString gives the constant name, which setRequestMethod uses as the HTTP verb.
     */
    private enum HttpMethod {
        POST,
        PUT,
        GET
    }
}
