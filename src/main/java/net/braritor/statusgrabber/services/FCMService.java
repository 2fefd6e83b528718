/*
 * Firebase messaging service that logs the sender of each incoming message. Only a message with a
 * notification payload has its body logged and is handed to StatusUtils for display, so data-only
 * messages are logged but never shown. New tokens go to the superclass and are not stored here.
 */
package net.braritor.statusgrabber.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.braritor.statusgrabber.utils.StatusUtils;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = FCMService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        StatusUtils.log("e", TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            StatusUtils.log("e", TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            //display the notification
            StatusUtils.showPushNotification(getApplicationContext(), remoteMessage.getNotification());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
