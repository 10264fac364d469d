/*
 * Stand-in for Firebase's RemoteMessage (an AAR; real messages come from Google's servers). It only
 * holds what the host builds it from: data, an optional notification, sender, message id, sent
 * time and time to live.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;
    private final String from;
    private final String messageId;
    private final long sentTime;
    private final int ttl;

    /** Host side: a received message. data may be null (no data), notification null (none). */
    public RemoteMessage(Map<String, String> data, Notification notification, String from,
            String messageId, long sentTime, int ttl) {
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
        this.from = from;
        this.messageId = messageId;
        this.sentTime = sentTime;
        this.ttl = ttl;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String clickAction;
        private final String icon;
        private final String sound;

        /** Host side: the notification part of a message; any field may be null. */
        public Notification(String title, String body, String clickAction, String icon, String sound) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
            this.icon = icon;
            this.sound = sound;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }

        public String getIcon() {
            return icon;
        }

        public String getSound() {
            return sound;
        }
    }
}
