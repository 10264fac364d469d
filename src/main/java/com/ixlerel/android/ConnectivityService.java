/*
 * Queues events as signed JSON Web Tokens and posts them to a server in the background. enqueue
 * turns a name and a JSON object into an HS512-signed token: the name is the subject, each
 * top-level value becomes a string claim, and a millisecond time claim is added. The password
 * given to init is the signing key, and the token goes into a deque capped at 100 entries. The
 * first init also starts a single-thread scheduler that pushes the oldest queued token every 10
 * seconds while the deque is not empty. push sends that token to the configured host's /v2/query
 * path when a network is active. All state lives on the getInstance singleton, and enqueue drops
 * events until init sets a non-empty password.
 */
package com.ixlerel.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ConnectivityService {

    public final static String TAG = "LCP_CORE";

    public static ConnectivityService mConnectivityService;
    /**
     * Lazily creates the singleton. enqueue, init and push read and write all state through it
     * rather than through this.
     */
    public static ConnectivityService getInstance(){
        if(mConnectivityService == null){
            mConnectivityService = new ConnectivityService();
        }
        return mConnectivityService;
    }

    public String password = "";
    /**
     * Pending tokens, oldest at the head. A concurrent deque is used because callers of enqueue,
     * the scheduler thread and the UI thread all touch it.
     */
    public ConcurrentLinkedDeque<String> list = new ConcurrentLinkedDeque<String>();

    public void enqueue(String name, String json) {
        // Without a password no token can be signed, so events are discarded, not held, until init
        // runs.
        if (getInstance().password==null || "".equals(getInstance().password)) {
            return;
        }

        JwtBuilder jwtBuilder = Jwts.builder().setSubject(name);

        // Example: enqueue("level", "{\"score\":12,\"win\":true}") adds the claims score="12" and
        // win="true". If json does not parse, the exception is logged and the token keeps only its
        // subject and time claims.
        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                if(jsonObject.get(key)!=null) {
                    jwtBuilder.claim(key, jsonObject.get(key).toString());
                }
            }


        } catch (Exception e) {
            Log.d(TAG, "queue exception " + e.getMessage());
        }

        // time is the current epoch milliseconds. The password's bytes are the HMAC key.
        String jws = jwtBuilder.claim("time", new Date().getTime()).signWith(SignatureAlgorithm.HS512, getInstance().password.getBytes()).compact();

        Log.d(TAG,"queue " + jws);

        // Once 100 tokens are pending, new events are discarded, which caps memory use while
        // offline.
        if(getInstance().list.size()<100) {
            getInstance().list.add(jws);
        }
    }

    public Activity activity = null;
    public Context context = null;

    public Resources resources = null;
    public String packageName = null;

    public ScheduledExecutorService service = null;

    public ConnectivityService () {
        activity = null;
        context = null;

        resources = null;
        packageName = null;

        service = null;

    }

    /**
     * Sets the fields on both this object and the singleton and sets the password that enqueue
     * needs. It also replaces the queue, so any tokens still pending are discarded.
     */
    public void init(String password) {
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();

        resources = context.getResources();
        packageName = context.getPackageName();

        this.password = password;

        getInstance().activity = activity;
        getInstance().context = activity.getApplicationContext();

        getInstance().resources = context.getResources();
        getInstance().packageName = context.getPackageName();

        getInstance().password = password;
        getInstance().list = new ConcurrentLinkedDeque<String>();

        getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ConnectivityService initialize ok");

                // The scheduler is created only on the first init. Later calls keep it and change
                // only the password and the queue.
                if (getInstance().service == null) {
                    getInstance().service = Executors.newSingleThreadScheduledExecutor();

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Exceptions are caught because one escaping would cancel every
                                // later run of a scheduleAtFixedRate task.
                                if ((getInstance().list != null) && (getInstance().list.size() > 0)) {
                                    Log.d(TAG, "ConnectivityService ThreadScheduledExecutor pushed");
                                    getInstance().push();
                                }
                            } catch (Exception e) {
                                Log.d(TAG, String.valueOf(e.getMessage()));
                            }
                        }
                    };

                    // The first run comes after 10 seconds, then one every 10 seconds. At one
                    // token per run, a full queue of 100 takes about 1000 seconds to drain.
                    getInstance().service.scheduleAtFixedRate(runnable, 10, 10, TimeUnit.SECONDS);
                }
            }
        });
    }

    /**
     * Runs on the scheduler thread. It checks connectivity there, then hands the HTTP post to the
     * UI thread.
     */
    public void push() {
        // Takes the oldest token. pop throws on an empty list, which the size check before push()
        // rules out. Offline, the token goes back to the head of the queue for the next tick.
        final String payload = getInstance().list.pop();

        boolean isConnected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getInstance().activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();

            // A connecting network counts as connected, so a post may start before the link is up;
            // such a failure comes back through onFailure.
            if (networkinfo != null && networkinfo.isConnectedOrConnecting()) {
                isConnected = true;
            }
        }

        Log.d(TAG, "push isConnected " + isConnected);

        if (isConnected) {
            // The post is asynchronous, so push returns before any response, with the token
            // already off the queue.
            getInstance().activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((getInstance().list != null) && (payload != null)) {
                    Log.d(TAG, "pushed " + payload);

                    try {
                        // StringEntity without a charset encodes as ISO-8859-1. That is enough for
                        // a compact token, which holds only base64url characters and dots.
                        StringEntity entity = new StringEntity(payload);

                        // The URL is read from Configure at send time, so a changed URL also
                        // applies to tokens already queued.
                        String url = Configure.getInstance().getUrl() + "/v2/query";
                        Log.d(TAG, url + " " + payload);

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.post(getInstance().activity, url, entity, "application/json", new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                Log.d(TAG, "onSuccess " + statusCode + " " + new String(responseBody));
                            }

                            // The token goes back at the tail, behind newer tokens, and it is lost
                            // if 100 are already pending.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // requeue the payload so it is retried on a later tick
                                if(getInstance().list.size()<100) {
                                    getInstance().list.add(payload);
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.d(TAG, "exception " + e.getMessage());
                    }
                }
                    }
            });

        } else {
            getInstance().list.push(payload);
        }
    }
}
