package com.elratia.accessauthenticator.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.elratia.accessauthenticator.services.AuthManagerAPI;
import com.elratia.accessauthenticator.services.CouldNotConnectException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Persists Settings in the default SharedPreferences under the keys below. Before writing, save
 * validates against the authentication manager over the network.
 */
public class SettingsManager {
    private static final String TAG = "SettingsManager";

    private static final String SECRET_KEY = "secret";
    private static final String ADDRESS_KEY = "address";
    private static final String BACKUP_MANAGERS_KEY = "backupManagers";
    private static final String INSITE_KEY = "insite";
    private static final String DEVICE_ID_KEY = "deviceId";

    /**
     * Validates the settings and, if valid, will store them within the default SharedPreferences
     * @param context The application context
     * @param settings The object containing the updated settings
     */
    public static void save(Context context, Settings settings) throws SettingsException {
        // Runs first so that nothing is written when validation throws. It may also fill in the
        // backup managers saved below.
        validateSettings(settings, context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(SECRET_KEY, settings.getSecret());
        edit.putString(ADDRESS_KEY, settings.getAuthManagerAddress() != null ? settings.getAuthManagerAddress().toString() : null);
        edit.putString(INSITE_KEY, settings.getInsiteAddress() != null ? settings.getInsiteAddress().toString() : null);
        // Stored as text; getSettings parses it back and turns a bad value into -1.
        edit.putString(DEVICE_ID_KEY, String.valueOf(settings.getDeviceId()));

        // Skipped when null, leaving any previously stored list in place.
        if (settings.getBackupManagerAddresses() != null) {
            JSONArray json = new JSONArray();
            for (URL manager : settings.getBackupManagerAddresses()) {
                json.put(manager.toString());
            }
            edit.putString(BACKUP_MANAGERS_KEY, json.toString());
        }

        // apply() writes to disk in the background and reports no failure.
        edit.apply();
    }

    /**
     * Get the settings that are currently saved within SharedPreferences
     * @param context The application context
     * @return A Settings object containing all the relevant settings
     */
    public static Settings getSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String secret = prefs.getString(SECRET_KEY, null);
        String address = prefs.getString(ADDRESS_KEY, null);
        String insite = prefs.getString(INSITE_KEY, null);
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        // Always non-null, so validateSettings never fetches backup managers for settings loaded
        // here unless the list is replaced.
        List<URL> backupManagers = new ArrayList<>();

        String json = prefs.getString(BACKUP_MANAGERS_KEY, null);

        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    String manager = arr.getString(i);
                    try {
                        backupManagers.add(new URL(manager));
                    } catch (MalformedURLException e) {
                        // skip invalid address
                    }
                }

            } catch (JSONException e) {
                // ignore exception, keep the backup managers read so far
            }
        }

        URL url = null;
        try {
            // A missing key gives null, which also ends up as MalformedURLException, leaving url
            // null.
            url = new URL(address);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Authentication Manager address is invalid.");
        }

        URL insiteUrl = null;
        try {
            insiteUrl = new URL(insite);
        } catch (MalformedURLException e) {
            // no valid Insite address configured
        }

        // -1 marks a missing or non-numeric device ID; Integer.parseInt(null) also throws.
        int deviceIdInt = -1;
        try {
            deviceIdInt = Integer.parseInt(deviceId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Device ID is invalid.");
        }

        return new Settings(secret, url, backupManagers, insiteUrl, deviceIdInt);
    }

    /**
     * Validates that the information provided in the settings is valid
     * NOTE: This method queries the authentication manager. Do NOT run in the main thread
     *
     * @param settings The settings to be validated
     * @throws SettingsException Thrown when validation fails
     */
    private static void validateSettings(Settings settings, Context context) throws SettingsException {
        AuthManagerAPI api = AuthManagerAPI.getInstance();

        // get backup managers if an Insite address is configured and none are known yet
        if (settings.getBackupManagerAddresses() == null && settings.getInsiteAddress() != null) {
            try {
                List<URL> managers = api.getAvailableAuthManagers(settings);
                settings.setBackupManagerAddresses(managers);
            } catch (IOException | JSONException | CouldNotConnectException e) {
                // ignore exception, not a major issue if we don't get backup managers.
                // we will still be able to use the primary manager, but no fail-over.
            }
        }

        // Register this device with the Authentication Manager
        String uuid = FirebaseInstanceId.getInstance().getToken();
        // Only a failed registration aborts the save; an unreachable manager still lets the
        // settings be stored.
        try {
            api.sendDeviceUUID(settings, uuid);
        } catch (IOException | JSONException e) {
            throw new SettingsException("Unable to register with authentication manager");
        } catch (CouldNotConnectException e) {
            // ignore couldn't connect.
        }
    }
}
