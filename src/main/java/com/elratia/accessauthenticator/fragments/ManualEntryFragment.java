/*
 * Form that shows the stored settings in four text fields and, when the save button is pressed,
 * checks them and passes a new Settings object to the host listener. onAttach takes the host as
 * listener only when it implements SettingsListener, and onDetach drops it. onActivityCreated
 * looks the button and fields up through the activity, wires the click handler and fills the
 * fields from SettingsManager. onClick then reads those same fields, so it relies on that setup
 * having run.
 */
package com.elratia.accessauthenticator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elratia.accessauthenticator.R;
import com.elratia.accessauthenticator.SettingsListener;
import com.elratia.accessauthenticator.settings.Settings;
import com.elratia.accessauthenticator.settings.SettingsManager;

import java.net.MalformedURLException;
import java.net.URL;

public class ManualEntryFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = "ManualEntryFragment";

    /**
     * All four stay null until onActivityCreated finds them, and onClick reads them without
     * checks.
     */
    private EditText secretKeyField = null;
    private EditText deviceIdField = null;
    private EditText authAddressField = null;
    private EditText insiteAddressField = null;

    /**
     * Non-null only between onAttach and onDetach, and only if the host implements
     * SettingsListener.
     */
    private SettingsListener settingsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manual_entry, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup the view elements that already need attention.
        Button button = getActivity().findViewById(R.id.save_button);
        // Clicks on the save button are handled by onClick below.
        button.setOnClickListener(this);

        secretKeyField = getActivity().findViewById(R.id.secret_key);
        deviceIdField = getActivity().findViewById(R.id.device_id);
        authAddressField = getActivity().findViewById(R.id.auth_address);
        insiteAddressField = getActivity().findViewById(R.id.insite_address);

        // Only stored values are shown: null strings or URLs leave their field empty, and a device
        // ID below zero, such as -1, leaves the device ID field blank.
        Settings settings = SettingsManager.getSettings(getContext());
        if (settings.getSecret() != null) secretKeyField.setText(settings.getSecret());
        if (settings.getDeviceId() >= 0) deviceIdField.setText(String.valueOf(settings.getDeviceId()));
        if (settings.getAuthManagerAddress() != null) authAddressField.setText(settings.getAuthManagerAddress().toString());
        if (settings.getInsiteAddress() != null) insiteAddressField.setText(settings.getInsiteAddress().toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves the listener null.
        if (context instanceof SettingsListener)
            settingsListener = (SettingsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        settingsListener = null;
    }

    // Call listener to save the manually entered settings.
    @Override
    public void onClick(View v) {
        // Fields are checked in the order secret, device ID, auth address. The first empty or bad
        // one shows a toast, and nothing is saved.
        String secret = secretKeyField.getText().toString();
        if (secret.isEmpty())
            Toast.makeText(getContext(), R.string.toast_key_field_empty, Toast.LENGTH_LONG).show();
        else {
            // Device ID
            String deviceIDtext = deviceIdField.getText().toString();
            if (deviceIDtext.isEmpty())
                Toast.makeText(getContext(), R.string.toast_deviceid_field_empty, Toast.LENGTH_LONG).show();
            else {
                int deviceID;
                try {
                    // Text such as "12a", or a number past the int range such as 3000000000,
                    // throws here; the invalid toast is shown and nothing is saved.
                    deviceID = Integer.parseInt(deviceIDtext);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), R.string.toast_deviceid_field_invalid, Toast.LENGTH_LONG).show();
                    return;
                }

                // Address
                String address = authAddressField.getText().toString();
                if (address.isEmpty())
                    Toast.makeText(getContext(), R.string.toast_address_field_empty, Toast.LENGTH_LONG).show();
                else {
                    // InsiteURL (optional)
                    URL insiteURL = null;
                    // The Insite address is optional: an empty or malformed entry is swallowed and
                    // insiteURL stays null, so it never blocks the save.
                    String insiteAddress = insiteAddressField.getText().toString();
                    try {
                        insiteURL = new URL(insiteAddress);
                    } catch (MalformedURLException e) {
                    }

                    try {
                        // Any text that java.net.URL rejects, such as one without a protocol
                        // prefix, lands in the catch below and shows the invalid address toast.
                        URL authURL = new URL(address);

                        // Don't store settings if we don't have a secret key length.
                        if (secret.length() > 0) {
                            Settings settings = new Settings(secret, authURL, null, insiteURL, deviceID);

                            // With SettingsActivity as host, this call does nothing while an
                            // earlier save is still pending or its error dialog is open.
                            settingsListener.storeSettings(settings);
                        }
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "Authentication Manager address is invalid.", e);
                        Toast.makeText(getContext(), R.string.toast_address_field_invalid, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
