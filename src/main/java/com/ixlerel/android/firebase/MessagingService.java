/*
 * Receives Firebase Cloud Messaging callbacks and forwards them into the running Unity activity.
 * The token and message callbacks first check that UnityPlayer.currentActivity exists and is not
 * finishing, then post their work to that activity's UI thread. A refreshed token is written into
 * the Unity player-prefs file. An incoming message is turned into JSON by
 * convertRemoteMessageToJsonWithGson, kept in FirebaseUnityActivity.sExtractedFcmData and handed
 * to the Unity game object named by FirebaseUnityActivity.gameObject. The remaining callbacks only
 * log.
 */
package com.ixlerel.android.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Service that gets called from firebase
 */
public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = "[LCSDK]Firebase";

    /**
     * Drops the token without storing it when FirebaseUnityActivity.context is null or there is no
     * live, non-finishing Unity activity, so a token refreshed before Unity is up is not saved by
     * this method.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        if (FirebaseUnityActivity.context == null) {
            return;
        }

        if (UnityPlayer.currentActivity == null) {
            return;
        }

        if (UnityPlayer.currentActivity.isFinishing()) {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Checked again inside the Runnable because the static context can change
                    // between posting the work and running it on the UI thread.
                    if (FirebaseUnityActivity.context == null) {
                        return;
                    }

                    // Opens the preferences file named after the package plus ".v2.playerprefs"
                    // and stores the token there under the key below, so it sits beside the game's
                    // other player-prefs values.
                    SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + ".v2.playerprefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("[MessagingService] __iid_token", token);
                    // commit() writes synchronously and its boolean result is ignored; only a
                    // thrown exception reaches the log in the catch below.
                    editor.commit();
                    Log.d(TAG, "[MessagingService] IID_TOKEN Commit " + token);
                }
                catch (Exception ex) {
                    Log.d(TAG, "[MessagingService] IID_TOKEN Exception " + ex.getMessage());
                }
            }
        });
    }

    /**
     * A message that arrives while there is no Unity activity, or while it is finishing, is
     * neither stored nor forwarded.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        if (UnityPlayer.currentActivity == null) {
            return;
        }

        if (UnityPlayer.currentActivity.isFinishing()) {
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "onMessageReceived " + remoteMessage.getData());

                // The mere presence of the CONFIG_STATE data key, whatever its value, sets
                // CONFIG_STALE in the default shared preferences; apply() persists it
                // asynchronously.
                if (remoteMessage.getData().containsKey("CONFIG_STATE")) {
                    PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).edit().putBoolean("CONFIG_STALE", true).apply();
                }

                try {
                    String message = convertRemoteMessageToJsonWithGson(remoteMessage);

                    // Each new message overwrites this static field, so it always holds the JSON
                    // of the latest message handled here.
                    FirebaseUnityActivity.sExtractedFcmData = message;
                    Log.d(TAG, "[MessagingService] Updated sExtractedFcmData: " + message);

                    // Unity resolves the call by name: method OnMessageReceived on the game object
                    // named in FirebaseUnityActivity.gameObject, with the JSON string as its one
                    // argument.
                    UnityPlayer.UnitySendMessage(FirebaseUnityActivity.gameObject, "OnMessageReceived", message);
                } catch (Exception ex) {
                    Log.d(TAG, "[MessagingService] Exception " + ex.getMessage());
                }
            }
        });

    }

    /**
     * "data" is added only for a non-empty payload and "notification" only when the message
     * carries one, so readers must treat both as optional; from, messageId, sentTime and ttl are
     * put unconditionally. For example, data {"k":"v"} with no notification yields the keys data,
     * from, messageId, sentTime and ttl. Key order follows HashMap iteration and is not fixed. Any
     * exception is logged and null is returned.
     */
    public String convertRemoteMessageToJsonWithGson(RemoteMessage remoteMessage) {
        try {
            Map<String, Object> messageData = new HashMap<>();

            // Add data payload
            Map<String, String> data = remoteMessage.getData();
            if (data != null && !data.isEmpty()) {
                messageData.put("data", data);
            }

            // Add notification payload
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                Map<String, Object> notificationData = new HashMap<>();
                notificationData.put("title", notification.getTitle());
                notificationData.put("body", notification.getBody());
                notificationData.put("clickAction", notification.getClickAction());
                notificationData.put("icon", notification.getIcon());
                notificationData.put("sound", notification.getSound());
                messageData.put("notification", notificationData);
            }

            // Add other metadata
            messageData.put("from", remoteMessage.getFrom());
            messageData.put("messageId", remoteMessage.getMessageId());
            // sentTime is the send time in milliseconds since the epoch and ttl is in seconds, as
            // RemoteMessage reports them.
            messageData.put("sentTime", remoteMessage.getSentTime());
            messageData.put("ttl", remoteMessage.getTtl());

            // Convert to JSON using Gson
            Gson gson = new Gson();
            Log.d(TAG, "GCM Data as JSON: " + gson.toJson(messageData));
            return gson.toJson(messageData);
        } catch (Exception e) {
            Log.e(TAG, "Error converting RemoteMessage to JSON with Gson: " + e.getMessage());
        }
        return null;
    }

    /**
     * Serializes only the data payload, leaving out the notification and the metadata.
     */
    public String convertDataToJson(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();

        // Convert the data map to JSON using Gson
        Gson gson = new Gson();
        return gson.toJson(data);
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages");
    }

    @Override
    public void onSendError(String msgId, Exception ex) {
        Log.d(TAG, "onSendError " + msgId +  " " + ex.getMessage());
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "onMessageSent " + msgId);
    }
}
