/*
 * Stand-in for Firebase's FirebaseApp (firebase-common, an AAR that needs Google Play services and
 * Google's servers). It keeps the initialized apps by name, in this JVM, with the application
 * context each was given; a second app with a name already in use throws IllegalStateException.
 * The other Firebase stand-ins find their context through defaultApp().
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<>();

    private final String name;
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options, String name) {
        this.name = name;
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(context, options, name);
            apps.put(name, app);
            Log.d(TAG, "initializeApp name=" + name + " projectId=" + options.projectId
                    + " applicationId=" + options.applicationId);
            return app;
        }
    }

    /**
     * Host side, for tests in one JVM: forgets every app, so the next test can initialize its own
     * with its own context (callers holding an old FirebaseApp must drop it themselves).
     */
    public static void reset() {
        synchronized (apps) {
            apps.clear();
        }
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * Not an SDK member: the app the other stand-ins use, i.e. the one named "[DEFAULT]" if there
     * is one, else the first app initialized (a real device starts the default app by itself from
     * the google-services resources; here only initializeApp makes apps). Null when there is none.
     */
    public static FirebaseApp defaultApp() {
        synchronized (apps) {
            FirebaseApp app = apps.get(DEFAULT_APP_NAME);
            if (app == null && !apps.isEmpty()) app = apps.values().iterator().next();
            return app;
        }
    }
}
