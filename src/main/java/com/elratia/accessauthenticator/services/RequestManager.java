/*
 * Keeps the app-wide list of pending authentication requests and tells registered observers about
 * each insert, removal and finished refresh. Changes come from Firebase pushes, notification
 * answers and refreshRequests. refreshRequests fetches the outstanding list off the main thread,
 * then replaces the current list on the main thread by removing every entry and adding the fetched
 * ones one at a time. add and remove repost themselves to the main thread, so observer callbacks
 * run there, and duplicates are judged by uuid through AuthenticationRequest.equals.
 */
package com.elratia.accessauthenticator.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elratia.accessauthenticator.requests.AuthenticationRequest;
import com.elratia.accessauthenticator.settings.Settings;
import com.elratia.accessauthenticator.settings.SettingsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RequestManager {
    private static final String TAG = "RequestManager";
    private static RequestManager mInstance = null;
    private boolean bulkUpdating = false;
    private List<AuthenticationRequest> requests = new ArrayList<>();
    private List<RequestObserver> observers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The instance is created lazily under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized RequestManager getInstance() {
        if(mInstance == null) {
            mInstance = new RequestManager();
        }

        return mInstance;
    }

    public void refreshRequests(Context context) {
        Settings settings = SettingsManager.getSettings(context);

        // The network fetch runs in doInBackground; onPostExecute runs on the main thread, where
        // the list is updated.
        AsyncTask<Settings, Long, List<AuthenticationRequest>> task = new AsyncTask<Settings, Long, List<AuthenticationRequest>>() {
            @Override
            protected List<AuthenticationRequest> doInBackground(Settings... params) {
                Settings settings = params[0];
                List<AuthenticationRequest> outstandingRequests = null;

                try {
                    AuthManagerAPI authManager = AuthManagerAPI.getInstance();
                    outstandingRequests = authManager.getOutstandingRequests(settings);

                } catch (JSONException | IOException | CouldNotConnectException | IllegalArgumentException e) {
                    // IllegalArgumentException: the stored secret is not Base32.
                    Log.e(TAG, "Failed to get outstanding requests.");
                    e.printStackTrace();
                }

                // This returns null on any handled failure, as well as when no secret is stored.
                return outstandingRequests;
            }

            @Override
            protected void onPostExecute(List<AuthenticationRequest> requests) {
                // requests will be null if no OTP secret is set or the request failed
                if(requests != null) {
                    replaceRequests(requests);
                }
                // Observers are told the refresh finished whether or not the list changed.
                for (RequestObserver observer : observers) {
                    observer.refreshFinished(RequestManager.this);
                }
            }
        };

        task.execute(settings);
    }

    private void replaceRequests(List<AuthenticationRequest> inRequests) {
        // While this flag is set, observers see a burst of single removals and additions, and they
        // can check isBulkUpdating to tell it apart from live changes.
        bulkUpdating = true;

        // The loop iterates a copy because remove modifies requests; each removal is reported at
        // the current index, so observers get indexes that match the list as it shrinks.
        List<AuthenticationRequest> outRequests = new ArrayList<>(requests);
        for(AuthenticationRequest request: outRequests) {
            remove(request);
        }

        // Duplicates in the fetched list are dropped by add's contains check.
        for(AuthenticationRequest request: inRequests) {
            add(request);
        }

        bulkUpdating = false;
    }

    public boolean isBulkUpdating() {
        return bulkUpdating;
    }

    public List<AuthenticationRequest> getRequests() {
        // Callers get a copy, so changing it does not touch the manager's list.
        return new ArrayList<>(requests);
    }

    public void addObserver(RequestObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(RequestObserver observer) {
        observers.remove(observer);
    }

    /**
     * Pushes and notification answers call add and remove on worker threads: the change is posted to
     * the main thread, so the list and its observers change there, in the order of the changes.
     */
    public void add(final AuthenticationRequest request) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    add(request);
                }
            });
            return;
        }
        synchronized (requests) {
            // contains uses uuid equality, so a push for a request that was already fetched is not
            // added twice; new entries always go at the end and are reported at size minus one.
            if (!requests.contains(request)) {
                requests.add(request);

                for (RequestObserver observer : observers) {
                    observer.addedRequest(this, request, requests.size() - 1);
                }
            }
        }
    }

    public void remove(final AuthenticationRequest request) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    remove(request);
                }
            });
            return;
        }
        synchronized (requests) {
            if (requests.contains(request)) {
                // The index is taken before removal so observers can drop the matching row; for
                // example, removing the second of three reports 1.
                int index = requests.indexOf(request);
                requests.remove(index);

                for (RequestObserver observer : observers) {
                    observer.removedRequest(this, index);
                }
            }
        }
    }

    /**
     * Callbacks run on the main thread; the index refers to the list just after the change for an
     * add, and just before it for a removal.
     */
    public interface RequestObserver {
        public void addedRequest(RequestManager manager, AuthenticationRequest request, int index);
        public void removedRequest(RequestManager manager, int index);
        public void refreshFinished(RequestManager manager);
    }
}
