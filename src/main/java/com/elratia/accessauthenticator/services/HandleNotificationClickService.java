/*
 * Handles the Accept and Reject buttons of a request notification on IntentService's worker
 * thread. It maps the intent action to approve or reject, takes the request from the extras and
 * clears its notification. It then sends the answer to the auth manager and, on success, removes
 * the request from RequestManager's list.
 */
package com.elratia.accessauthenticator.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.elratia.accessauthenticator.requests.AuthenticationRequest;
import com.elratia.accessauthenticator.settings.Settings;
import com.elratia.accessauthenticator.settings.SettingsManager;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;

public class HandleNotificationClickService extends IntentService {
    private static final String TAG = "HandleNotificationClick";
    public HandleNotificationClickService() {
        super("HandleNotificationClickService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        String actionString = intent.getAction();

        if(actionString == null) return;

        AuthManagerAPI.AuthorizationAction action = null;
        // Matching is case-insensitive and follows the setAction values the notification uses,
        // accept and reject.
        if(actionString.equalsIgnoreCase("accept")) {
            action = AuthManagerAPI.AuthorizationAction.APPROVE;
        }else if(actionString.equalsIgnoreCase("reject")) {
            action = AuthManagerAPI.AuthorizationAction.REJECT;
        }

        Serializable serializable = intent.getSerializableExtra("request");

        if(!(serializable instanceof AuthenticationRequest)) return;

        AuthenticationRequest request = (AuthenticationRequest) serializable;

        //Since we were able to get a serialized object, the user made a choice, so we must remove the notification from the tray.
        notificationManager.cancel(request.getUuid().hashCode());

        Settings settings = SettingsManager.getSettings(this);
        try {
            AuthManagerAPI authManager = AuthManagerAPI.getInstance();
            authManager.respondToRequest(request, action, settings);
            // Removal happens only after a successful send, so a failed answer leaves the request
            // listed.
            RequestManager.getInstance().remove(request);
        } catch(JSONException|IOException|CouldNotConnectException e) {
            Log.e(TAG, "Failed to respond to request.");
            e.printStackTrace();
        }
    }
}
