/*
 * Stand-in for Firebase's FirebaseOptions (firebase-common, an AAR that also needs Google Play
 * services on a real device). It only keeps the project id, application id and API key it is built
 * with; FirebaseApp writes them to Logcat. Nothing is sent anywhere.
 */
package com.google.firebase;

public final class FirebaseOptions {
    final String projectId;
    final String applicationId;
    final String apiKey;

    private FirebaseOptions(Builder b) {
        projectId = b.projectId;
        applicationId = b.applicationId;
        apiKey = b.apiKey;
    }

    public static final class Builder {
        private String projectId;
        private String applicationId;
        private String apiKey;

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
