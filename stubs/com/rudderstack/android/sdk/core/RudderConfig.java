/*
 * Stand-in for RudderStack's RudderConfig (rudder-android-sdk, an AAR that Maven can't put on a
 * class path). It keeps what the Builder was given; RudderClient needs the data plane URL.
 */
package com.rudderstack.android.sdk.core;

public class RudderConfig {
    final String dataPlaneUrl;
    final boolean trackLifecycleEvents;
    final boolean recordScreenViews;
    final boolean autoCollectAdvertId;

    private RudderConfig(Builder b) {
        dataPlaneUrl = b.dataPlaneUrl;
        trackLifecycleEvents = b.trackLifecycleEvents;
        recordScreenViews = b.recordScreenViews;
        autoCollectAdvertId = b.autoCollectAdvertId;
    }

    public static class Builder {
        private String dataPlaneUrl;
        private boolean trackLifecycleEvents;
        private boolean recordScreenViews;
        private boolean autoCollectAdvertId;

        public Builder withDataPlaneUrl(String url) {
            dataPlaneUrl = url;
            return this;
        }

        public Builder withTrackLifecycleEvents(boolean track) {
            trackLifecycleEvents = track;
            return this;
        }

        public Builder withRecordScreenViews(boolean record) {
            recordScreenViews = record;
            return this;
        }

        public Builder withAutoCollectAdvertId(boolean collect) {
            autoCollectAdvertId = collect;
            return this;
        }

        public RudderConfig build() {
            return new RudderConfig(this);
        }
    }
}
