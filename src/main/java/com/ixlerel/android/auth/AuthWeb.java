/*
 * Runs browser-based Google and Apple sign-in through AppAuth for one host activity and reports
 * each outcome to a ResultCallback as a JSON string holding id_token and state. A public authorize
 * method first checks which Custom Tabs browsers are installed. It then either refreshes silently
 * from an AuthState saved in SharedPreferences or opens the provider's page in a browser. The
 * browser's answer comes back to the host activity and must be passed to the matching
 * handleAuthorizationResponse method, which finishes the flow and saves the new AuthState for the
 * next silent sign-in. All flows share one static AuthorizationService, and each flow disposes and
 * replaces it before use.
 */
package com.ixlerel.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlerel.android.model.ResultCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.safedk.android.utils.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Used as a process-wide singleton. init must run before any other call, because the flows read
 * the activity, the application context, the package name and the callback it stores.
 */
public class AuthWeb {

    /**
     * Shared by every flow and instance. Each step that needs a service disposes the current one
     * first, then assigns a fresh one.
     */
    public static AuthorizationService authorizationService;
    public static String TAG = "[LCSDK]Auth";
    /**
     * Request codes for the browser activity. The host activity gets the authorization result
     * under 101 for Google and 102 for Apple.
     */
    private static final int RC_AUTH_GOOGLE = 101;
    private static final int RC_AUTH_APPLE = 102;
    private Activity activity;
    private Context context;
    /**
     * Each flow reports at most one of onSuccess, onFailure or onError, then onComplete. A null
     * callback silences every report.
     */
    private ResultCallback authResultCallback;
    private static AuthWeb _instance;
    private Resources resources;
    private String packageName;

    /**
     * One preferences file holds both providers' serialized AuthState, each under its own key
     * below.
     */
    private static final String SHARED_PREFERENCES_NAME = "AuthStatePreference";
    private static final String AUTH_STATE_APPLE = "__auth_state_apple";
    private static final String AUTH_STATE_GOOGLE = "__auth_state_google";
    private static final String SAMSUNG_BROWSER_PACKAGE = "com.sec.android.app.sbrowser";
    private static final String CHROME_PACKAGE = "com.android.chrome";
    private static final String FIREFOX_PACKAGE = "org.mozilla.firefox";
    /**
     * Results of checkBrowserStatus, read by both authorize methods to pick between proceeding,
     * asking the user, or failing.
     */
    private static final int BROWSER_OK = 0;
    private static final int BROWSER_SAMSUNG_ONLY = 1;
    private static final int BROWSER_NONE = 2;
    /**
     * Strict browser filter, built in init, or lazily by createAuthorizationService if init has
     * not run.
     */
    private AppAuthConfiguration appAuthConfiguration = null;

    /**
     * Created on the first call, then the same object is returned each time.
     */
    public static AuthWeb getInstance() {
        if (_instance == null) {
            _instance = new AuthWeb();
        }
        return _instance;
    }

    /**
     * Keeps the application context apart from the activity, because opening the Play Store with
     * FLAG_ACTIVITY_NEW_TASK uses the context, while dialogs, toasts and startActivityForResult
     * need the activity.
     */
    public void init(Activity activity, ResultCallback authResultCallback) {
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        this.resources = this.activity.getResources();
        this.packageName = this.activity.getPackageName();
        this.authResultCallback = authResultCallback;
        this.appAuthConfiguration = createAppAuthConfiguration();
        // The field is static, so a service left by an earlier instance or call is disposed before
        // it is replaced.
        if (this.authorizationService != null) {
            this.authorizationService.dispose();
        }
        this.authorizationService = new AuthorizationService(this.activity, this.appAuthConfiguration);
    }

    /**
     * Strict matcher. A browser is accepted only if it can open a Custom Tab and is not the
     * Samsung browser. For example, Chrome with Custom Tabs passes, while the Samsung browser and
     * any browser without Custom Tabs are refused.
     */
    private AppAuthConfiguration createAppAuthConfiguration() {
        return new AppAuthConfiguration.Builder()
                .setBrowserMatcher(descriptor -> {
                    if (!descriptor.useCustomTab) {
                        Log.d(TAG, "BrowserMatcher: Rejecting " + descriptor.packageName + " (no CustomTab)");
                        return false;
                    }
                    if (SAMSUNG_BROWSER_PACKAGE.equals(descriptor.packageName)) {
                        Log.d(TAG, "BrowserMatcher: Excluding Samsung browser");
                        return false;
                    }
                    Log.d(TAG, "BrowserMatcher: Allowing " + descriptor.packageName);
                    return true;
                })
                .build();
    }

    /**
     * Relaxed matcher. Any Custom Tab browser is accepted, including Samsung. It is used only
     * after the user picks "Continue Anyway" in the install dialog.
     */
    private AppAuthConfiguration createAppAuthConfigurationAllowAll() {
        return new AppAuthConfiguration.Builder()
                .setBrowserMatcher(descriptor -> descriptor.useCustomTab)
                .build();
    }

    /**
     * Builds a service with the strict matcher. It falls back to creating the configuration when
     * init never set it.
     */
    private AuthorizationService createAuthorizationService(Context context) {
        if (this.appAuthConfiguration == null) {
            this.appAuthConfiguration = createAppAuthConfiguration();
        }
        return new AuthorizationService(context, this.appAuthConfiguration);
    }

    /**
     * Builds a new relaxed configuration on every call rather than caching it.
     */
    private AuthorizationService createAuthorizationServiceAllowAll(Context context) {
        return new AuthorizationService(context, createAppAuthConfigurationAllowAll());
    }

    /**
     * Chrome or Firefox, if installed and enabled, is enough for BROWSER_OK. Otherwise every
     * package offering a Custom Tabs service is checked. Any non-Samsung one gives OK, Samsung
     * alone gives SAMSUNG_ONLY, and none at all gives NONE. For example, a device with only a
     * disabled Chrome and the Samsung browser returns 1.
     */
    private int checkBrowserStatus() {
        PackageManager pm = this.context.getPackageManager();

        boolean chromeInstalled = isPackageInstalled(pm, CHROME_PACKAGE);
        boolean firefoxInstalled = isPackageInstalled(pm, FIREFOX_PACKAGE);

        Log.d(TAG, "checkBrowserStatus: Chrome=" + chromeInstalled + ", Firefox=" + firefoxInstalled);

        // The service query runs only when neither preferred browser is usable.
        if (!chromeInstalled && !firefoxInstalled) {
            Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            List<ResolveInfo> resolveInfo = pm.queryIntentServices(intent, 0);
            Log.d(TAG, "checkBrowserStatus: Custom Tab services found: " + resolveInfo.size());
            boolean hasOtherBrowser = false;
            boolean hasSamsung = false;

            for (ResolveInfo info : resolveInfo) {
                String packageName = info.serviceInfo.packageName;
                Log.d(TAG, "checkBrowserStatus: Found browser package: " + packageName);
                if (SAMSUNG_BROWSER_PACKAGE.equals(packageName)) {
                    hasSamsung = true;
                } else {
                    hasOtherBrowser = true;
                }
            }

            // A non-Samsung provider wins even if Samsung is also present, because the strict
            // matcher can still find a browser.
            if (hasOtherBrowser) {
                Log.d(TAG, "checkBrowserStatus: returning BROWSER_OK (other CCT browser found)");
                return BROWSER_OK;
            }
            if (hasSamsung) {
                Log.d(TAG, "checkBrowserStatus: returning BROWSER_SAMSUNG_ONLY");
                return BROWSER_SAMSUNG_ONLY;
            }
            Log.d(TAG, "checkBrowserStatus: returning BROWSER_NONE");
            return BROWSER_NONE;
        }
        Log.d(TAG, "checkBrowserStatus: returning BROWSER_OK (Chrome/Firefox found)");
        return BROWSER_OK;
    }

    /**
     * Counts a package only when its enabled setting is ENABLED or DEFAULT, so a disabled package
     * returns false even though it is installed.
     */
    private boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            int enabledSetting = pm.getApplicationEnabledSetting(packageName);
            boolean enabled = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                    enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            Log.d(TAG, "isPackageInstalled: " + packageName + " found, enabled=" + enabled + ", enabledSetting=" + enabledSetting);
            return enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "isPackageInstalled: " + packageName + " NOT found");
            return false;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "isPackageInstalled: " + packageName + " IllegalArgumentException");
            return false;
        }
    }

    private void showBrowserInstallDialog(Runnable onContinue) {
        // The dialog cannot be dismissed, so the flow ends only through one of its three buttons.
        // "Install Chrome" and "Cancel" each end the flow with a failure and onComplete, while
        // "Continue Anyway" runs onContinue and leaves reporting to that flow.
        new AlertDialog.Builder(this.activity)
                .setTitle("Browser Update Required")
                .setMessage("Chrome browser is recommended for sign-in.\nYou may experience issues with the current browser.")
                .setPositiveButton("Install Chrome", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openChromePlayStore();
                        if (authResultCallback != null) {
                            authResultCallback.onFailure("BROWSER_INSTALL_REQUESTED");
                            authResultCallback.onComplete();
                        }
                    }
                })
                .setNeutralButton("Continue Anyway", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onContinue != null) {
                            onContinue.run();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (authResultCallback != null) {
                            authResultCallback.onFailure("BROWSER_NOT_AVAILABLE");
                            authResultCallback.onComplete();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Tries the Play Store app through the market scheme first. If no app handles it, the same
     * page opens as a web URL. NEW_TASK is set because the launch uses the application context,
     * not an activity.
     */
    private void openChromePlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CHROME_PACKAGE));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity(context, intent);
        } catch (android.content.ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + CHROME_PACKAGE));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity(context, intent);
        }
    }

    /**
     * The Google entry point. It ends at once with BROWSER_NOT_AVAILABLE when no Custom Tab
     * browser exists. With only Samsung, it asks the user first and then runs with the relaxed
     * filter. Otherwise it runs directly with the strict filter.
     */
    public void authorizeGoogle(
            String _authUrl,
            String _tokenUrl,
            String _clientId,
            String state) {

        Log.d(TAG, "Sign In With Google");

        int browserStatus = checkBrowserStatus();
        Log.d(TAG, "authorizeGoogle: browserStatus=" + browserStatus + " (0=OK, 1=SAMSUNG_ONLY, 2=NONE)");

        if (browserStatus == BROWSER_NONE) {
            Log.d(TAG, "authorizeGoogle: BROWSER_NONE - showing toast and returning");
            Toast.makeText(this.activity, "NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
            if (authResultCallback != null) {
                authResultCallback.onFailure("BROWSER_NOT_AVAILABLE");
                authResultCallback.onComplete();
            }
            return;
        }

        // The return matters here. The flow continues only from the dialog's "Continue Anyway"
        // callback, on the UI thread, after this method has returned.
        if (browserStatus == BROWSER_SAMSUNG_ONLY) {
            Log.d(TAG, "authorizeGoogle: BROWSER_SAMSUNG_ONLY - showing dialog");
            showBrowserInstallDialog(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "authorizeGoogle: User chose Continue Anyway");
                    executeAuthorizeGoogle(_authUrl, _tokenUrl, _clientId, state, true);
                }
            });
            return;
        }

        Log.d(TAG, "authorizeGoogle: BROWSER_OK - proceeding normally");
        executeAuthorizeGoogle(_authUrl, _tokenUrl, _clientId, state, false);
    }

    /**
     * If a Google AuthState is saved, it refreshes tokens with no browser and reports from the
     * token callback. Otherwise it opens the authorization page, and the result arrives later
     * through handleAuthorizationResponseGoogle. The state argument is used only on the browser
     * path, while the refresh path reports the state saved from the earlier authorization.
     */
    private void executeAuthorizeGoogle(
            String _authUrl,
            String _tokenUrl,
            String _clientId,
            String state,
            boolean useRelaxedBrowserFilter) {

        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse(_authUrl), /* auth endpoint */
                Uri.parse(_tokenUrl) /* token endpoint */
        );

        // The redirect URI is the app's package name with the ":/oauth2callback" path, so the
        // browser's redirect returns to this app.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                serviceConfiguration
                , _clientId
                , "code"
                , Uri.parse(packageName + ":/oauth2callback"));

        authRequestBuilder.setScopes("openid profile email");

        try {

            // A saved state that is missing, empty or unreadable yields null, which falls through
            // to the browser path.
            AuthState lastAuthState = restoreAuthState(AUTH_STATE_GOOGLE);
            if (lastAuthState != null) {
                if(authorizationService!=null) {
                    authorizationService.dispose();
                }

                // The filter chosen by authorizeGoogle carries over to the service that runs this
                // request.
                if (useRelaxedBrowserFilter) {
                    authorizationService = createAuthorizationServiceAllowAll(activity);
                } else {
                    authorizationService = createAuthorizationService(activity);
                }

                // Builds the refresh request from the saved AuthState. Any exception thrown here
                // falls to the generic handler below, which clears the saved state and reports
                // onError.
                TokenRequest tokenRequest = lastAuthState.createTokenRefreshRequest();
                authorizationService.performTokenRequest(tokenRequest, new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException authException) {
                        // On error, the saved state is kept except for invalid_grant. So a network
                        // failure leaves it in place for the next try.
                        if (authException != null) {
                            Log.w(TAG, "Token Exchange failed", authException);
                            // A revoked or expired refresh token is dropped, so the next sign-in
                            // goes through the browser.
                            if ("invalid_grant".equals(authException.error)) {
                                clearAuthState(AUTH_STATE_GOOGLE);
                            }
                            if (authResultCallback != null) {
                                authResultCallback.onFailure("AUTH_FAILED");
                            }
                        } else {
                            if (tokenResponse != null) {
                                // Merges the new tokens into the saved state and writes it back,
                                // so later refreshes use the newest refresh token.
                                lastAuthState.update(tokenResponse, authException);
                                persistAuthState(AUTH_STATE_GOOGLE, lastAuthState);
                                String idToken = tokenResponse.idToken;
                                String lastState = lastAuthState.getLastAuthorizationResponse().state;

                                Log.i(TAG, String.format("Token Response lastAuthorizationState : %s", lastState));
                                Log.i(TAG, "Token Response received");

                                JsonObject infoJson = new JsonObject();
                                infoJson.addProperty("id_token", idToken);
                                infoJson.addProperty("state", lastState);

                                String response = new Gson().toJson(infoJson);
                                if (authResultCallback != null) {
                                    authResultCallback.onSuccess(response);
                                }
                            } else {
                                if (authResultCallback != null) {
                                    authResultCallback.onFailure("AUTH_FAILED");
                                }
                            }
                        }
                        // Runs after every branch, so onComplete follows each success or failure
                        // exactly once.
                        if (authResultCallback != null) {
                            authResultCallback.onComplete();
                        }
                    }
                });

            } else {
                //AuthState 가 존재하지 않는 경우 : 최초 혹
                //AuthState 가 clear 된 경우 : 로그아웃으 된 경우
                authRequestBuilder.setState(state);

                // The old service is disposed before a new one is made with the chosen filter,
                // because the field is shared.
                if(authorizationService!=null) {
                    authorizationService.dispose();
                }

                if (useRelaxedBrowserFilter) {
                    authorizationService = createAuthorizationServiceAllowAll(activity);
                } else {
                    authorizationService = createAuthorizationService(activity);
                }

                AuthorizationRequest authorizationRequest = authRequestBuilder.build();
                // Both the Custom Tab intent and the wrapping authorization intent come from the
                // same service, so they use the browser that its matcher picked.
                CustomTabsIntent customTabsIntent = authorizationService.createCustomTabsIntentBuilder(authorizationRequest.toUri())
                        .setToolbarColor(Color.TRANSPARENT)
                        .build();
                Intent intent = authorizationService.getAuthorizationRequestIntent(
                        authorizationRequest,
                        customTabsIntent
                );
                // The intent starts for a result, so the host activity receives the redirect under
                // RC_AUTH_GOOGLE.
                safedk_Activity_startActivityForResult(activity, intent, RC_AUTH_GOOGLE);
            }
        } catch (ActivityNotFoundException e) {
            // An ActivityNotFoundException while building or starting the intent is reported as
            // NOT_SUPPORTED, and the saved state is kept.
            Toast.makeText(this.activity, "NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
            if (authResultCallback != null) {
                authResultCallback.onFailure("NOT_SUPPORTED");
                authResultCallback.onComplete();
            }
        } catch (Exception e) {
            // Any other failure drops the saved Google state, so the next attempt starts again
            // through the browser.
            clearAuthState(AUTH_STATE_GOOGLE);
            Log.d(TAG, String.valueOf(e.getMessage()));
            if (authResultCallback != null) {
                authResultCallback.onError(e.getMessage());
                authResultCallback.onComplete();
            }
        }
    }

    /**
     * The Apple entry point. It runs the same browser check and dialog flow as authorizeGoogle,
     * but leads into the Apple flow.
     */
    public void authorizeAppleId(
            String _authUrl,
            String _tokenUrl,
            String _clientId,
            String state) {

        Log.d(TAG, "Sign In With Apple ID");

        int browserStatus = checkBrowserStatus();
        if (browserStatus == BROWSER_NONE) {
            Toast.makeText(this.activity, "NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
            if (authResultCallback != null) {
                authResultCallback.onFailure("BROWSER_NOT_AVAILABLE");
                authResultCallback.onComplete();
            }
            return;
        }

        if (browserStatus == BROWSER_SAMSUNG_ONLY) {
            showBrowserInstallDialog(new Runnable() {
                @Override
                public void run() {
                    executeAuthorizeAppleId(_authUrl, _tokenUrl, _clientId, state, true);
                }
            });
            return;
        }

        executeAuthorizeAppleId(_authUrl, _tokenUrl, _clientId, state, false);
    }

    /**
     * If an Apple AuthState is saved, it posts the stored code and state to the token URL and
     * reports from the HTTP answer. Otherwise it opens the authorization page, and
     * handleAuthorizationResponseAppleId finishes the flow.
     */
    private void executeAuthorizeAppleId(
            String _authUrl,
            String _tokenUrl,
            String _clientId,
            String state,
            boolean useRelaxedBrowserFilter) {

        // The GET to the token URL runs on its own, and only its status and body are logged. The
        // flow below does not wait for it.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(_tokenUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = responseBody != null && responseBody.length > 0 ? new String(responseBody) : "";
                Log.d(TAG, statusCode + " " + result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

        AuthorizationServiceConfiguration serviceConfiguration =
                new AuthorizationServiceConfiguration(
                        Uri.parse(_authUrl) /* auth endpoint */
                        , Uri.parse(_tokenUrl) /* token endpoint */
                );

        // The token URL doubles as the redirect URI. With form_post, the provider sends its answer
        // there as a form POST rather than as query parameters.
        AuthorizationRequest.Builder authRequestBuilder =
                new AuthorizationRequest.Builder(
                        serviceConfiguration
                        , _clientId
                        , "code"
                        , Uri.parse(_tokenUrl)
                );

        authRequestBuilder.setScopes("name email");
        authRequestBuilder.setResponseMode("form_post");
        authRequestBuilder.setResponseType("code");
        // A null code verifier leaves out the PKCE verifier and challenge from the request.
        authRequestBuilder.setCodeVerifier(null);

        try {

            AuthState lastAuthState = restoreAuthState(AUTH_STATE_APPLE);
            if (lastAuthState != null) {
                // The saved authorization code and state come from the last authorization response
                // that handleAuthorizationResponseAppleId stored.
                String lastCode = lastAuthState.getLastAuthorizationResponse().authorizationCode ;
                // Saved Apple states have the form "state|clientId", so the part before the first
                // "|" is kept. For example, "s1|cid" becomes "s1".
                String lastState = lastAuthState.getLastAuthorizationResponse().state.split("\\|")[0];

                Log.d(TAG, "lastState "+lastState);

                // For example, code "c1", state "s1" and client "cid" give the body
                // "refresh_token=c1&state=s1|cid".
                String entityMessage = "refresh_token="
                        + lastCode
                        + "&state="
                        + lastState
                        + "|"
                        + _clientId;

                // Base64.DEFAULT breaks its output into lines of 76 characters, so the line breaks
                // are stripped to send a single unbroken string.
                String base64RefreshToken = new String(Base64.encode(entityMessage.getBytes(),Base64.DEFAULT)).replaceAll("[\\n\\r]","");
                StringEntity entity = new StringEntity(base64RefreshToken);

                // The body is the Base64 text itself, sent with an application/json content type.
                client.post(this.activity, _tokenUrl, entity, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String result = new String(responseBody);
                        JsonObject jsonObj = new Gson().fromJson(result, JsonObject.class);
                        // An empty answer, or one without both fields, is a failed refresh.
                        if (jsonObj == null || !jsonObj.has("id_token") || !jsonObj.has("state")) {
                            onFailure(statusCode, headers, responseBody, null);
                            return;
                        }

                        String idToken = jsonObj.get("id_token").getAsString();
                        String stateResult = jsonObj.get("state").getAsString();
                        // The server's state is trimmed to the part before "|", the same as on the
                        // browser path, so callers never see the client id.
                        String lastState = stateResult.split("\\|")[0];

                        JsonObject infoJson = new JsonObject();
                        infoJson.addProperty("id_token", idToken);
                        infoJson.addProperty("state", lastState);

                        String response = new Gson().toJson(infoJson);

                        if (authResultCallback != null) {
                            authResultCallback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (authResultCallback != null) {
                            authResultCallback.onFailure("AUTH_FAILED");
                        }
                    }

                    // The HTTP client calls onFinish after onSuccess or onFailure, including the
                    // onFailure called by hand above, so onComplete is reported once here.
                    @Override
                    public void onFinish() {
                        if (authResultCallback != null) {
                            authResultCallback.onComplete();
                        }
                    }
                });
            } else {
                //AuthState 가 존재하지 않는 경우 : 최초 혹은
                //AuthState 가 clear 된 경우 : 로그아웃으 된 경우
                authRequestBuilder.setState(state + "|" + _clientId);

                if(authorizationService!=null) {
                    authorizationService.dispose();
                }

                if (useRelaxedBrowserFilter) {
                    authorizationService = createAuthorizationServiceAllowAll(activity);
                } else {
                    authorizationService = createAuthorizationService(activity);
                }

                AuthorizationRequest authorizationRequest = authRequestBuilder.build();
                CustomTabsIntent customTabsIntent = authorizationService.createCustomTabsIntentBuilder(authorizationRequest.toUri())
                        .setToolbarColor(Color.TRANSPARENT)
                        .build();
                try {
                    Intent intent = authorizationService.getAuthorizationRequestIntent(
                            authorizationRequest,
                            customTabsIntent
                    );
                    // A nested handler catches launch failures here, and reports them the same way
                    // as the outer handler for NOT_SUPPORTED.
                    safedk_Activity_startActivityForResult(this.activity, intent, RC_AUTH_APPLE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this.activity, "NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
                    if (authResultCallback != null) {
                        authResultCallback.onFailure("NOT_SUPPORTED");
                        authResultCallback.onComplete();
                    }
                }
            }

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.activity, "NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
            if (authResultCallback != null) {
                authResultCallback.onFailure("NOT_SUPPORTED");
                authResultCallback.onComplete();
            }
        } catch (Exception e) {
            // Any other failure, including a saved state without an authorization response, drops
            // the Apple state so the next attempt uses the browser.
            clearAuthState(AUTH_STATE_APPLE);
            Log.d(TAG, String.valueOf(e.getMessage()));
            if (authResultCallback != null) {
                authResultCallback.onError(e.getMessage());
                authResultCallback.onComplete();
            }
        }
    }

    /**
     * Rebuilds the query so that it holds only the names listed, in the list's order. A name
     * missing from the URI gets an empty value, and a name that repeats in the URI keeps only its
     * first value. For example, "?a=1&b=2&c=3" with [c, d] becomes "?c=3&d=".
     */
    public Uri filterUriParameters(Uri uri, List<String> paramNames) {
        Uri.Builder uriBuilder = uri.buildUpon();
        // The URI was captured earlier, so values are still read from the old query after the
        // builder's query is cleared.
        uriBuilder.clearQuery();

        Set<String> paramsToKeep = uri.getQueryParameterNames();
        Map<String, String> paramMap = new HashMap<>();
        for (String paramName : paramsToKeep) {
            paramMap.put(paramName, uri.getQueryParameter(paramName));
        }

        // A name listed twice is appended twice.
        for (String paramName : paramNames) {
            String paramValue = paramMap.get(paramName);

            if (paramValue == null) {
                paramValue = "";
            }

            uriBuilder.appendQueryParameter(paramName, paramValue);
        }

        return uriBuilder.build();
    }

    /**
     * Call with the intent the host activity received for RC_AUTH_GOOGLE. onProcess comes first,
     * then the authorization code is exchanged for tokens, and the result is reported once with
     * onComplete.
     */
    public void handleAuthorizationResponseGoogle(Intent intent) {
        if (authResultCallback != null) {
            authResultCallback.onProcess();
        }

        AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(intent);
        AuthorizationException authorizationException = AuthorizationException.fromIntent(intent);
        // Built even when the response is null. It is saved only after the token exchange
        // succeeds.
        AuthState currentAuthState = new AuthState(authorizationResponse, authorizationException);
        if (authorizationResponse != null) {
            Log.i(TAG, "Handled Authorization Response");

            if(authorizationService!=null) {
                authorizationService.dispose();
            }
            // The exchange always uses the strict filter and the application context, whichever
            // filter launched the browser.
            authorizationService = createAuthorizationService(context);

            Map<String, String> additionalExchangeParameters = new HashMap<String, String>();
            Log.d(TAG, "---------------------------------------");
            Log.d(TAG, "response.state " + authorizationResponse.state);

            TokenRequest tokenRequest = authorizationResponse.createTokenExchangeRequest(additionalExchangeParameters);
            authorizationService.performTokenRequest(tokenRequest, new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException authException) {
                    if (authException != null) {
                        Log.w(TAG, "Token Exchange failed", authException);
                        if (authResultCallback != null) {
                            authResultCallback.onFailure("AUTH_FAILED");
                        }
                    } else {
                        if (tokenResponse != null) {
                            currentAuthState.update(tokenResponse, authException);
                            persistAuthState(AUTH_STATE_GOOGLE, currentAuthState);
                            String idToken = tokenResponse.idToken;
                            // The reported state is the one the provider echoed back. On Google's
                            // browser path this is the caller's value unchanged.
                            String lastState = authorizationResponse.state;

                            Log.i(TAG, String.format("Token Response state : %s", lastState));
                            Log.i(TAG, "Token Response received");

                            JsonObject infoJson = new JsonObject();
                            infoJson.addProperty("id_token", idToken);
                            infoJson.addProperty("state", lastState);

                            String response = new Gson().toJson(infoJson);
                            if (authResultCallback != null) {
                                authResultCallback.onSuccess(response);
                            }
                        } else {
                            if (authResultCallback != null) {
                                authResultCallback.onFailure("AUTH_FAILED");
                            }
                        }
                    }
                    if (authResultCallback != null) {
                        authResultCallback.onComplete();
                    }
                }
            });
        }else{
            // With no response, onFailure is sent only if the intent carried an exception. An
            // intent with neither gives just onComplete.
            if (authResultCallback != null) {
                if (authorizationException != null) {
                    authResultCallback.onFailure("AUTH_FAILED");
                }
                authResultCallback.onComplete();
            }
        }
    }

    /**
     * Disposes the shared service, but leaves the field set. The next flow disposes it again
     * before replacing it.
     */
    public void destroy() {
        if (authorizationService != null) {
            authorizationService.dispose();
        }
    }


    /**
     * Call with the intent the host activity received for RC_AUTH_APPLE. No token request is made.
     * The id_token and state in the authorization response are reported directly, and the response
     * is saved for later silent sign-ins.
     */
    public void handleAuthorizationResponseAppleId(Intent intent) {
        if (authResultCallback != null) {
            authResultCallback.onProcess();
        }

        AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(intent);

        AuthorizationException authorizationException = AuthorizationException.fromIntent(intent);
        AuthState currentAuthState = new AuthState(authorizationResponse, authorizationException);

        if (authorizationResponse != null) {
            // Strips the "|clientId" suffix that executeAuthorizeAppleId appended to the state.
            String lastState = authorizationResponse.state.split("\\|")[0];
            Log.i(TAG, "Handled Authorization Response");

            Map<String, String> additionalExchangeParameters = new HashMap<String, String>();
            Log.d(TAG, "---------------------------------------");
            Log.d(TAG, "response.state " + authorizationResponse.state);
            Log.d(TAG, "client_id " + authorizationResponse.request.clientId);
            authorizationResponse.request.configuration.tokenEndpoint.toString();

            // The saved state supplies the authorization code and state that the refresh path in
            // executeAuthorizeAppleId reads.
            persistAuthState(AUTH_STATE_APPLE, currentAuthState);

            JsonObject infoJson = new JsonObject();
            infoJson.addProperty("id_token", authorizationResponse.idToken);
            infoJson.addProperty("state", lastState);

            String response = new Gson().toJson(infoJson);

            if (authResultCallback != null) {
                authResultCallback.onSuccess(response);
                authResultCallback.onComplete();
            }

        } else {
            if (authResultCallback != null) {
                if (authorizationException != null) {
                    authResultCallback.onFailure("AUTH_FAILED");
                }
                authResultCallback.onComplete();
            }
        }
    }

    /**
     * commit writes synchronously, so the state is on disk before the callback hears of success.
     */
    private void persistAuthState(String authType, @NonNull AuthState state) {
        Log.d(TAG, "persistAuthState " + authType);
        this.activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(authType, state.jsonSerializeString()).commit();
    }

    /**
     * Returns null when nothing is stored under the key, when the stored text is empty, or when it
     * does not parse as an AuthState.
     */
    public AuthState restoreAuthState(String authType) {
        Log.d(TAG, "restoreAuthState");
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String val = sharedPreferences.getString(authType, null);
        if (!TextUtils.isEmpty(val)) {
            try {
                return AuthState.jsonDeserialize(val);
            } catch (JSONException jsonException) {
                // unreadable stored state is treated as absent
            }
        }
        return null;
    }

    /**
     * Removing a key makes the next authorize call for that provider go through the browser.
     */
    public void clearAuthState(String authType) {
        Log.d(TAG, "clearAuthState");
        this.activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(authType).commit();
    }

    /**
     * Stores the raw string with no validation. Text that is not a serialized AuthState is read
     * back as null by restoreAuthState.
     */
    public void setTestAuthState(String authType, String test) {
        Log.d(TAG, "setTestAuthState");
        this.activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(authType, test).commit();
    }

    //==============================================================================================
    // SafeDK: Special dependencies
    //==============================================================================================

    public static void safedk_Activity_startActivityForResult(Activity activity, Intent intent, int requestCode) {
        // Logs the call, and does nothing for a null intent instead of starting an activity.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The same as the activity wrapper above, but for a plain Context. It ignores a null intent.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}
