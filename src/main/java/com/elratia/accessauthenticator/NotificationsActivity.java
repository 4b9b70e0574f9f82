/*
 * Hosts the pending request list and sends the user's approve or reject answer for one request to
 * the server. requestHandled builds a background task that calls AuthManagerAPI.respondToRequest
 * and then, on the UI thread, either removes the request from RequestManager or shows an error
 * dialog. An approval of a biometric request must first pass a chain of checks (API level,
 * fingerprint hardware, permission, enrolled fingerprints); only when all of them pass is the task
 * handed to a fingerprint dialog, while every other answer runs the task at once. An offline
 * banner follows MainActivity.isOnline at creation and after each request refresh.
 */
package com.elratia.accessauthenticator;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.elratia.accessauthenticator.fingerprint.FingerprintAuthenticationDialogFragment;
import com.elratia.accessauthenticator.requests.AuthenticationRequest;
import com.elratia.accessauthenticator.services.AuthManagerAPI;
import com.elratia.accessauthenticator.services.CouldNotConnectException;
import com.elratia.accessauthenticator.services.RequestManager;
import com.elratia.accessauthenticator.settings.Settings;
import com.elratia.accessauthenticator.settings.SettingsManager;

import java.io.IOException;

import org.json.JSONException;

public class NotificationsActivity extends AppCompatActivity implements RequestManager.RequestObserver {

    /**
     * Public and static so other code can tell whether this screen is visible: set true before
     * super.onStart and false after super.onStop.
     */
    public static boolean active = false;

    private static final String TAG = "NotificationsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Customize connection icon
        View connection = findViewById(R.id.offline_text);

        // The banner is shown only while MainActivity reports offline.
        if (MainActivity.isOnline()) {
            connection.setVisibility(View.GONE);
        } else {
            connection.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        active = true;
        super.onStart();
        // Observes from onStart to onStop; of the callbacks, only refreshFinished does anything
        // here.
        RequestManager.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        RequestManager.getInstance().removeObserver(this);
    }

    public void requestHandled(final AuthenticationRequest request, final AuthManagerAPI.AuthorizationAction action) {

        // Read on the UI thread before the task is built and captured as final for the background
        // call.
        final Settings settings = SettingsManager.getSettings(this);

        // doInBackground returns null on success and an error message on failure; onPostExecute
        // branches on that value.
        AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    AuthManagerAPI.getInstance().respondToRequest(request, action, settings);
                } catch (JSONException | IOException | CouldNotConnectException e) {
                    Log.e(TAG, "Failed to respond to request.");
                    e.printStackTrace();
                    return "Failed to respond to request.";
                }
                return null;
            }

            @Override
            protected void onPostExecute(final String errorMessage) {
                if (errorMessage != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsActivity.this);
                    builder.setMessage(errorMessage);
                    // Not cancelable, so the dialog closes only through its dismiss button.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.dismiss, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // The request leaves the shared manager only after the server call succeeded;
                    // the removal is reported to observers such as NotificationsListFragment,
                    // which drops the row.
                    RequestManager.getInstance().remove(request);
                }
            }
        };


        // Only approving a BIOMETRIC request needs a fingerprint; rejections and other functions
        // go straight to the server.
        if (action == AuthManagerAPI.AuthorizationAction.APPROVE
                && request.getFunction() == AuthenticationRequest.AuthenticationFunction.BIOMETRIC) {
            // FingerprintManager exists only from API 23 (M); older devices get the not-supported
            // dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fm = getSystemService(FingerprintManager.class);

                // No manager at all on a device without fingerprint hardware.
                if (fm == null || !fm.isHardwareDetected()) {
                    showFingerprintNotSupportedDialog();
                } else {
                    int hasFingerprintPermission = ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.USE_FINGERPRINT);

                    // Without the permission, the dialog offers this app's system details screen,
                    // where the user can grant it.
                    if (hasFingerprintPermission != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.fingerprint_not_allowed);
                        builder.setPositiveButton(R.string.settings_app_details, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The "package:" URI points the details screen at this app.
                                i.setData(Uri.parse("package:" + NotificationsActivity.this.getPackageName()));
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The settings screen starts in its own task and is kept out of
                                // the recent apps list.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(i);
                            }
                        });
                        builder.setNegativeButton(R.string.dismiss, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // Hardware and permission are present but no fingerprint is enrolled, so
                        // the dialog offers the security settings instead.
                        if (!fm.hasEnrolledFingerprints()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.fingerprint_not_registered);
                            builder.setPositiveButton(R.string.settings_security, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(i);
                                }
                            });
                            builder.setNegativeButton(R.string.dismiss, null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
                            // The task is handed over without being run; the answer reaches the
                            // server only if the fragment executes it.
                            fragment.setSuccessTask(task);
                            fragment.show(getFragmentManager(), "myFragment");
                        }
                    }
                }
            } else {
                showFingerprintNotSupportedDialog();
            }
        } else {
            // The answer goes to the server without any fingerprint step.
            task.execute((Void) null);
        }
    }

    /**
     * Shared by the pre-M branch and the no-hardware branch.
     */
    private void showFingerprintNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.fingerprint_not_supported);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dismiss, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rows are added and removed by NotificationsListFragment, which observes the same manager.
     */
    @Override
    public void removedRequest(RequestManager manager, int index) {

    }

    @Override
    public void addedRequest(RequestManager manager, AuthenticationRequest request, int index) {

    }

    /**
     * Repeats the onCreate check so the banner reflects the online state after each refresh.
     */
    @Override
    public void refreshFinished(RequestManager manager) {
        // Customize connection icon
        View connection = findViewById(R.id.offline_text);

        if (MainActivity.isOnline()) {
            connection.setVisibility(View.GONE);
        } else {
            connection.setVisibility(View.VISIBLE);
        }
    }
}
