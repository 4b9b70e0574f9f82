/*
 * Mirrors RequestManager's pending requests in a swipe-to-refresh list that has approve and reject
 * buttons on each row. The adapter is filled with a snapshot at creation, and the observer
 * callbacks then add and remove rows on the UI thread, with removals taken by the manager's index.
 * Pulling to refresh asks the manager to reload, and refreshFinished stops the spinner. The row
 * buttons forward to the host's requestHandled, and removing the last row outside a bulk update
 * closes the activity.
 */
package com.elratia.accessauthenticator;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elratia.accessauthenticator.requests.AuthenticationRequest;
import com.elratia.accessauthenticator.services.AuthManagerAPI;
import com.elratia.accessauthenticator.services.RequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A Notification list fragment containing
 * a list of Notification items.
 */
public class NotificationsListFragment extends Fragment implements RequestManager.RequestObserver, 
																   SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built in onCreate rather than onCreateView, so the same adapter and its rows survive the
     * view being recreated.
     */
    private NotificationAdapter adapter;
	private NotificationsActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers in onCreate, until onDestroy, so the adapter follows every later add and
        // remove. The cast assumes this fragment is only hosted by NotificationsActivity.
        RequestManager.getInstance().addObserver(this);
        activity = (NotificationsActivity) getActivity();
        adapter = new NotificationAdapter(activity, new ArrayList<AuthenticationRequest>());
        // Copies the manager's current requests in their order, so the manager's indices in later
        // callbacks match adapter positions.
        adapter.addAll(RequestManager.getInstance().getRequests());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.getInstance().removeObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);
        // The cast needs the layout's root element to be a SwipeRefreshLayout.
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view;
        refreshLayout.setOnRefreshListener(this);
        ListViewCompat listView = view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        return view;
    }

	@Override
	public void removedRequest(final RequestManager manager, final int index) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // Looks the row up by the manager's index, relying on the adapter holding the same
                // items in the same order.
                AuthenticationRequest request = adapter.getItem(index);
				adapter.remove(request);

				if (adapter.getCount() == 0) {
					// An empty list closes the activity only when the manager reports no bulk
					// update in progress.
					if (!manager.isBulkUpdating()) {
						activity.finish();
					}
				}
			}
		});
	}

	@Override
	public void addedRequest(RequestManager manager, final AuthenticationRequest request, int index) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Always appends at the end; the index argument is not used.
				adapter.add(request);
			}
		});
	}

	@Override
	public void refreshFinished(RequestManager manager) {
        // getView is null when the fragment has no view, for example after it was destroyed, so
        // the spinner is only stopped when the view exists.
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView();

        if (refreshLayout != null) {
	        refreshLayout.setRefreshing(false);
        }
	}

    @Override
    public void onRefresh() {
        // The spinner keeps turning until the manager calls refreshFinished.
        RequestManager.getInstance().refreshRequests(getContext());
    }

	/**
	 * This adapter backs the notifications list and contains
	 * {@link com.elratia.accessauthenticator.requests.AuthenticationRequest AuthenticationRequest} items.
	 */
	private class NotificationAdapter extends ArrayAdapter<AuthenticationRequest> {
		/**
		 * Kept typed as NotificationsActivity so the row buttons can call requestHandled.
		 */
		private NotificationsActivity activity;

		public NotificationAdapter(NotificationsActivity activity, List<AuthenticationRequest> notifications) {
			// Resource 0 because getView inflates its own row layout and never uses a default one.
			super(activity, 0, notifications);
			this.activity = activity;
		}

		@NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final AuthenticationRequest request = getItem(position);

            // Recycled rows keep the previous request's listeners, text and label visibility, so
            // every one of them is set again below for the current request.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_notification, parent, false);
            }

            Button allow = convertView.findViewById(R.id.accept_button);
            Button deny = convertView.findViewById(R.id.reject_button);

            allow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.requestHandled(request, AuthManagerAPI.AuthorizationAction.APPROVE);
                }
            });

            deny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.requestHandled(request, AuthManagerAPI.AuthorizationAction.REJECT);
                }
            });

            TextView text = convertView.findViewById(R.id.text);
            text.setText(request.getMessage());

            // GONE, unlike INVISIBLE, also removes the label's space for non-biometric requests.
            int biometricsVisibility = request.getFunction() == AuthenticationRequest.AuthenticationFunction.BIOMETRIC ? View.VISIBLE : View.GONE;
            TextView biometricsLabel = convertView.findViewById(R.id.biometrics_label);
            biometricsLabel.setVisibility(biometricsVisibility);


            return convertView;
        }
    }

}
