/*
 * Shows a dialog that listens for a fingerprint while the fragment is resumed and, on a match,
 * runs the task passed to setSuccessTask and closes. onResume starts a fresh listen with a new
 * CancellationSignal and onPause cancels it, so the sensor is only used while the dialog is in
 * front. setSuccessTask has to be called before a finger can be recognised. A failed match or an
 * error only changes the dialog's message.
 */
package com.elratia.accessauthenticator.fingerprint;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.elratia.accessauthenticator.R;

/**
 * Asks for a fingerprint and, once one is recognised, runs the task that approves the request.
 * Cancelling sends nothing.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialogFragment extends DialogFragment {
    /**
     * Runs on the first recognised finger; an AsyncTask instance can be executed only once.
     */
    private AsyncTask<Void, Integer, String> successTask;
    /**
     * A new signal is made on each onResume because a cancelled signal cannot be reused; the error
     * callback reads it to tell a cancel from a real error.
     */
    private CancellationSignal cancellationSignal;

    public void setSuccessTask(AsyncTask<Void, Integer, String> task) {
        successTask = task;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_title)
                .setMessage(R.string.fingerprint_description)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancellationSignal = new CancellationSignal();
        FingerprintManager fm = getActivity().getSystemService(FingerprintManager.class);
        // The null crypto object means the match is not bound to any key.
        fm.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // The task is started before dismiss(); dismissing then pauses the fragment, and
                // onPause stops the listen.
                successTask.execute((Void) null);
                dismiss();
            }

            @Override
            public void onAuthenticationFailed() {
                showStatus(getString(R.string.fingerprint_not_recognized));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling in onPause also reports an error, and this check keeps that one off
                // the screen.
                if (!cancellationSignal.isCanceled()) {
                    showStatus(errString);
                }
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening whenever the dialog leaves the foreground, whether it was dismissed or
        // the app was paused.
        cancellationSignal.cancel();
    }

    private void showStatus(CharSequence status) {
        // getDialog() is null once the dialog is gone, so the message is only set while it exists.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(status);
        }
    }
}
