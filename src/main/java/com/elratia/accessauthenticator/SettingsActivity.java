package com.elratia.accessauthenticator;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.elratia.accessauthenticator.settings.Settings;
import com.elratia.accessauthenticator.settings.SettingsException;
import com.elratia.accessauthenticator.settings.SettingsManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Lets the user switch between a top and a bottom panel, and stores settings handed in by its
 * fragments through SettingsListener. The top button selects the top panel only when camera
 * permission is granted.
 */
public class SettingsActivity extends AppCompatActivity implements SettingsListener {
    private static final String TAG = "SettingsActivity";

    // Request code for the camera permission request.
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // Bundle keys
    private final String activeViewKey = "ACTIVE_VIEW";

    /**
     * Starts null, so the first setActiveView call in onCreate always differs from it and applies
     * the colors and weights.
     */
    private SettingsListener.ActiveView activeView;

    private View topView;
    private View bottomView;
    private Button topButton;
    private Button bottomButton;

    private int insiteBlue;
    private int insiteDarkBlue;

    // Prevents calls to storeSettings from continuing while one is currently executing.
    private boolean processingSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        topView = findViewById(R.id.top_view);
        bottomView = findViewById(R.id.bottom_view);
        topButton = findViewById(R.id.top_button);
        bottomButton = findViewById(R.id.bottom_button);

        insiteBlue = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
        insiteDarkBlue = ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null);

        // Make sure Scanner view is active if we have Camera permissions on app-open.
        ActiveView newActiveView;
        // The default panel is TOP with camera permission and BOTTOM without it. A saved state
        // below overrides this choice.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED)
            newActiveView = ActiveView.TOP;
        else
            newActiveView = ActiveView.BOTTOM;

        // Function checks that the new active View is different from the current one.
        if (savedInstanceState != null)
            newActiveView = ActiveView.fromValue(savedInstanceState.getInt(activeViewKey, 0));

        // Runs without animation (duration 0), so the panels start at their final sizes.
        setActiveView(newActiveView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as the enum ordinal. fromValue turns 1 back into BOTTOM and any other value into
        // TOP.
        outState.putInt(activeViewKey, activeView.toValue());
    }

    /**
     * requestPermissions is the Activity method added in API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void topButtonPressed(View view) {
        int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        // Without permission, the camera is asked for; onRequestPermissionsResult shows the top
        // panel once it is granted.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            setActiveView(SettingsListener.ActiveView.TOP, true);
        else {
            String[] permissions = { Manifest.permission.CAMERA };
            requestPermissions(permissions, RC_HANDLE_CAMERA_PERM);
        }
    }

    public void bottomButtonPressed(View view) {
        setActiveView(SettingsListener.ActiveView.BOTTOM, true);
    }

    @Override
    public void setActiveView(SettingsListener.ActiveView view) {
        setActiveView(view, false);
    }

    // Method animates the headers and the views to indicate the currently selected view.
    @Override
    public void setActiveView(SettingsListener.ActiveView view, boolean animate) {
        // Choosing the current view again does nothing, so repeated presses don't restart the
        // animation.
        if (activeView != view) {
            activeView = view;
            ValueAnimator animator;

            // The animated value is the bottom weight and the top gets 1 minus it, so the two
            // always sum to 1. At 0.25 the top has weight 0.75 and the bottom 0.25. BOTTOM ends at
            // 0 and 1, TOP at 1 and 0.
            switch (view) {
                case BOTTOM:
                    topButton.setBackgroundColor(insiteDarkBlue);
                    bottomButton.setBackgroundColor(insiteBlue);
                    animator = ValueAnimator.ofFloat(0.0f, 1.0f); // Decrease the size of the top. Increase the size of the bottom.
                    break;
                default:
                    topButton.setBackgroundColor(insiteBlue);
                    bottomButton.setBackgroundColor(insiteDarkBlue);
                    animator = ValueAnimator.ofFloat(1.0f, 0.0f); // Increase the size of the top. Decrease the size of the bottom.
                    break;
            }

            // A duration of 0 jumps straight to the end weights, which is used at startup and when
            // restoring.
            animator.setDuration(animate ? 300 : 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener () {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();

                    ConstraintLayout.LayoutParams topParams = (ConstraintLayout.LayoutParams) topView.getLayoutParams();
                    topParams.verticalWeight = 1.0f - value;
                    // Reassigning the params makes the view request a new layout, so the changed
                    // weight takes effect.
                    topView.setLayoutParams(topParams);

                    ConstraintLayout.LayoutParams bottomParams = (ConstraintLayout.LayoutParams) bottomView.getLayoutParams();
                    bottomParams.verticalWeight = value;
                    bottomView.setLayoutParams(bottomParams);
                }
            });
            animator.start();
        }
    }

    @Override
    public void storeSettings(Uri dataBlock) {
        Settings settings;

        try {
            // A malformed or missing authurl, or a deviceid that is not a number, is only logged
            // here, and no dialog is shown.
            settings = parseUri(dataBlock);
            storeSettings(settings);
        } catch (MalformedURLException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void storeSettings(final Settings settings) {
        // Don't execute if we're currently processing a previous settings store.
        if (!processingSettings) {
            // Set on the UI thread before the task starts. It is cleared only after success or
            // when the error dialog closes, so further stores are ignored while one is pending or
            // its error is on screen.
            processingSettings = true;

            // Save settings in AsyncTask, then report the result on the UI thread.
            AsyncTask<Void, Long, String> task = new AsyncTask<Void, Long, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Null signals success. Otherwise the exception's message is shown in a
                    // dialog.
                    String message = null;

                    try {
                        // Saving runs off the UI thread. onPostExecute runs back on it, where
                        // showing the dialog and calling finish() are allowed.
                        SettingsManager.save(SettingsActivity.this, settings);
                    } catch (SettingsException e) {
                        message = e.getLocalizedMessage();
                    }

                    return message;
                }

                @Override
                protected void onPostExecute(String message) {
                    if (message != null) {
                        Log.e(TAG, message);

                        //Popup Dialog to show the error message
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsActivity.this);
                        alertBuilder.setMessage(message);
                        alertBuilder.setPositiveButton("OK", null);
                        // OK, back and a tap outside all close it.
                        alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                processingSettings = false;
                            }
                        });
                        alertBuilder.show();
                    } else {
                        // Terminate activity.
                        finish();
                        processingSettings = false;
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Reads the query parameters secret, authurl, insiteurl and deviceid, and ignores any other
     * names. Absent values stay null, and deviceId stays -1.
     */
    private Settings parseUri(Uri data) throws MalformedURLException {
        String secret = null;
        String authAddress = null;
        String insiteAddress = null;
        int deviceId = -1;

        Set<String> queries = data.getQueryParameterNames();
        for (String name : queries) {
            switch (name) {
                case "secret":
                    // The name set holds each name once, and getQueryParameter returns the first
                    // value, so a repeated parameter keeps its first value.
                    secret = data.getQueryParameter(name);
                    break;
                case "authurl":
                    authAddress = data.getQueryParameter(name);
                    break;
                case "insiteurl":
                    insiteAddress = data.getQueryParameter(name);
                    break;
                case "deviceid":
                    deviceId = Integer.parseInt(data.getQueryParameter(name));
                    break;
            }
        }

        URL insiteURL = null;
        // insiteurl is optional. A missing or malformed value leaves insiteURL null.
        if (insiteAddress != null) {
            try {
                insiteURL = new URL(insiteAddress);
            } catch (MalformedURLException e) {
            }
        }

        Settings settings;
        // authurl is required. A missing or malformed value fails the whole parse.
        try {
            URL authURL = new URL(authAddress);
            settings = new Settings(secret, authURL, null, insiteURL, deviceId);
        } catch (MalformedURLException e) {
            throw new MalformedURLException("Invalid barcode detected.");
        }
        return settings;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes are not ours and go to the superclass.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.e(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array means the request was interrupted, and it counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Camera permission granted - initializing the camera source");

            // recreate() relaunches the activity after this handler returns, so the TOP set next
            // is what onSaveInstanceState records for the new instance.
            super.recreate();
            setActiveView(SettingsListener.ActiveView.TOP, true);

        } else {
            Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
        }
    }
}
