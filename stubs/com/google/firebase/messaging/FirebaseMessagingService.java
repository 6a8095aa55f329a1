// Stand-in for Firebase Cloud Messaging (a push server that can't be had here): the service a push
// intent is delivered to. handleIntent turns the intent's extras into a RemoteMessage and passes it
// to onMessageReceived; starting the service with an intent does the same.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Any intent becomes a message here, whatever its action; the real service also routes token
     * and deletion intents elsewhere.
     */
    public void handleIntent(Intent intent) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
