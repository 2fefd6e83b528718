package net.braritor.statusgrabber.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.b_2;

import net.braritor.statusgrabber.utils.StatusUtils;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = FCMService.class.getSimpleName();

    @Override
    public void a(b_2 remoteMessage) {
        StatusUtils.log("e", TAG, "From: " + remoteMessage.f());

        if (remoteMessage.g() != null) {
            StatusUtils.log("e", TAG, "Notification Body: " + remoteMessage.g().a());
            //display the notification
            StatusUtils.showPushNotification(getApplicationContext(), remoteMessage.g());
        }
    }

    @Override
    public void b(String token) {
        super.b(token);
    }
}
