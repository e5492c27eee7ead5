package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging cannot sit beside
 * play-services 8.4.0). Messages reach onMessageReceived as a RemoteMessage made from a Bundle.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Nothing in this stub calls this, unlike the real service, which calls it for each arriving
     * message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
