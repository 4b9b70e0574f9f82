/*
 * Turns each incoming Firebase data message into an AuthenticationRequest and adds it to
 * RequestManager. It then posts a notification, or, when the app is in the foreground on an
 * unlocked device, opens NotificationsActivity unless that activity is already active. Each
 * notification uses the uuid's hashCode as its id. PUSH requests also get Accept and Reject
 * actions that start HandleNotificationClickService with the request attached.
 */
package com.elratia.accessauthenticator.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elratia.accessauthenticator.NotificationsActivity;
import com.elratia.accessauthenticator.R;
import com.elratia.accessauthenticator.requests.AuthenticationRequest;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String message = data.get("message");
        String uuid = data.get("uuid");
        // Message fields arrive as strings; a missing or non-numeric aaUserId or function makes
        // parseInt throw NumberFormatException.
        int aaUserId = Integer.parseInt(data.get("aaUserId"));
        int functionId = Integer.parseInt(data.get("function"));

        // fromValue maps an unknown number to INVALID, so such a request is still listed but gets
        // no action buttons.
        AuthenticationRequest.AuthenticationFunction function = AuthenticationRequest.AuthenticationFunction.fromValue(functionId);

        AuthenticationRequest request = new AuthenticationRequest(aaUserId, uuid, message, function);
        // The request is added before any UI work; RequestManager posts the add to the main thread
        // and ignores a uuid it already holds.
        RequestManager.getInstance().add(request);


        if(shouldShowNotification(this)) {
            showNotification(request);
        }else{
            // In the foreground with NotificationsActivity already active, nothing further is
            // started here.
            if(!NotificationsActivity.active ) {
                Intent intent = new Intent(this, NotificationsActivity.class);
                // NEW_TASK is needed because startActivity is called from a service, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private boolean shouldShowNotification(Context context) {
        boolean result;

        // getMyMemoryState fills in only this process's importance.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);

        // Notify unless the app is in the foreground and the device is unlocked.
        if(myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
            result=true;
        }
        else{
            KeyguardManager km = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);

            // A locked screen still calls for a notification, even when the app is in the
            // foreground.
            result = km.inKeyguardRestrictedInputMode();
        }

        return result;
    }

    private void showNotification(AuthenticationRequest request) {
        // Using the uuid's hashCode means a repeat push for the same request replaces its
        // notification, and the click service can cancel it by computing the same id.
        int notificationId = request.getUuid().hashCode();

        Intent notificationsIntent = new Intent(this, NotificationsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addParentStack(NotificationsActivity.class);
        stackBuilder.addNextIntent(notificationsIntent);

        // Tapping opens NotificationsActivity on top of its declared parent stack; with request
        // code 0 and FLAG_UPDATE_CURRENT, every notification shares this one PendingIntent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent acceptIntent = new Intent(this, HandleNotificationClickService.class);
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        acceptIntent.putExtra("action", "accept");
        // setAction keeps the accept and reject intents distinct for PendingIntent matching, since
        // both use the same request code; the click service reads this action, not the extra.
        acceptIntent.setAction("accept");
        acceptIntent.putExtra("request", request);
        // The request code is per notification, so each notification's buttons carry their own
        // request; FLAG_UPDATE_CURRENT refreshes the extras when the same uuid arrives again.
        PendingIntent notificationAcceptIntent = PendingIntent.getService(this, notificationId, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejectIntent = new Intent(this, HandleNotificationClickService.class);
        rejectIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        rejectIntent.putExtra("action", "reject");
        rejectIntent.setAction("reject");
        rejectIntent.putExtra("request", request);
        PendingIntent notificationRejectIntent = PendingIntent.getService(this, notificationId, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Powertech MFA")
                .setContentText(request.getMessage())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);

        // Only PUSH requests can be answered from the notification; other kinds only open the
        // activity.
        if(request.getFunction() == AuthenticationRequest.AuthenticationFunction.PUSH) {
            notificationBuilder
                    .addAction(R.drawable.ic_action_approve, "Accept", notificationAcceptIntent)
                    .addAction(R.drawable.ic_action_reject, "Reject", notificationRejectIntent);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
