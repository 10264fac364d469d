/*
 * Stand-in for Firebase's FirebaseMessagingService (an AAR whose real service is woken by Play
 * services when a push arrives). Here it is a plain android.app.Service whose callbacks do nothing
 * until a subclass overrides them; the host calls onMessageReceived etc. on the app's service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }

    /** Not bindable (required because Service declares it abstract). */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
