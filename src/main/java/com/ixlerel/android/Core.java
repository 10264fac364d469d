/*
 * Posts a JSON body to an identity endpoint and reports the outcome through a TokenInfoCallback.
 * The URL is the given host joined with a path such as the constants below. The response body
 * reaches onSuccess as text and the HTTP status reaches onFailed. An exception while building the
 * request reaches onError.
 */
package com.ixlerel.android;

import android.content.Context;
import android.util.Log;

import com.ixlerel.android.auth.TokenInfoCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

public class Core {

    static public String TAG = "LCP_CORE";

    static public String apiTokenInfoV1 = "/identity/tokeninfo";
    static public String apiTokenInfoV2 = "/id/tokeninfo";
    static public String apiMigration = "/id/migration";

    /**
     * Returns at once, and the callback runs later. A null callback is allowed, in which case
     * results are only logged. urlHost is concatenated as is, so urlHost plus apiMigration ends in
     * /id/migration only if urlHost has no trailing slash.
     */
    public static void tokeninfo(Context context, String urlHost, final String apiUrl, String json, final TokenInfoCallback callback) {
        final String url = urlHost + apiUrl;

        try {
            // The body is encoded as UTF-8, unlike a StringEntity built without a charset.
            StringEntity entity = new StringEntity(json, "UTF-8");

            Log.d(TAG, url + " " + json);

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = new String(responseBody);
                    Log.d(TAG, apiUrl + " onSuccess " + content);

                    if (callback!=null) {
                        callback.onSuccess(content);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only the status code is passed on; the response body and the Throwable are
                    // not given to the callback.
                    Log.d(TAG, apiUrl + " onFailure " + String.valueOf(statusCode));

                    if (callback!=null) {
                        callback.onFailed(String.valueOf(statusCode));
                    }
                }
            });

        } catch (Exception e) {
            Log.d(TAG, apiUrl + " onError Exception " + e.getMessage());
            if (callback!=null) {
                callback.onError(e.getMessage());
            }
        }
    }
}
