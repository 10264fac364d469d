/*
 * Stand-in for AppAuth's AuthorizationService (AppAuth is an AAR that Maven can't put on a class
 * path, and the real one needs a browser app and a provider's token endpoint on the network).
 * getAuthorizationRequestIntent asks the device's PackageManager for activities that view https
 * URLs, describes each (signatures, version, whether the package also has a Custom Tabs service),
 * and takes the first one the configuration's BrowserMatcher accepts; the intent views the
 * request's URL in that package and carries the request as JSON. performTokenRequest plays the
 * provider's token endpoint: later, on the main looper, it answers a code exchange or a refresh
 * with an id token and refresh token made from the request, or an AuthorizationException
 * ("invalid_grant") when the request has neither a code nor a refresh token.
 */
package net.openid.appauth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import net.openid.appauth.browser.BrowserDescriptor;

import org.json.JSONException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthorizationService {
    private static final String TAG = "AppAuth";
    /** Extra of the browser intent (and so of its result) holding the request as JSON. */
    static final String EXTRA_REQUEST = "net.openid.appauth.AuthorizationRequest";

    private final Context context;
    private final AppAuthConfiguration configuration;
    private boolean disposed;

    public interface TokenResponseCallback {
        void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex);
    }

    public AuthorizationService(Context context, AppAuthConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public CustomTabsIntent.Builder createCustomTabsIntentBuilder(Uri... possibleUris) {
        checkNotDisposed();
        return new CustomTabsIntent.Builder();
    }

    public Intent getAuthorizationRequestIntent(AuthorizationRequest request,
            CustomTabsIntent customTabsIntent) {
        checkNotDisposed();
        BrowserDescriptor browser = pickBrowser();
        if (browser == null) {
            throw new ActivityNotFoundException("No installed browser is accepted by the BrowserMatcher");
        }
        Intent intent = browser.useCustomTab
                ? new Intent(customTabsIntent.intent)
                : new Intent(Intent.ACTION_VIEW);
        intent.setData(request.toUri());
        intent.setPackage(browser.packageName);
        try {
            intent.putExtra(EXTRA_REQUEST, request.toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.d(TAG, "authorization request in " + browser.packageName + ": " + request.toUri());
        return intent;
    }

    public void performTokenRequest(TokenRequest request, TokenResponseCallback callback) {
        checkNotDisposed();
        Log.d(TAG, "token request (" + request.grantType + ") to " + request.configuration.tokenEndpoint);
        TokenResponse response = null;
        AuthorizationException error = null;
        if ("authorization_code".equals(request.grantType) && !TextUtils.isEmpty(request.authorizationCode)) {
            response = new TokenResponse("idt-" + request.clientId + "-" + request.authorizationCode,
                    "rt-" + request.authorizationCode);
        } else if ("refresh_token".equals(request.grantType) && !TextUtils.isEmpty(request.refreshToken)) {
            response = new TokenResponse("idt-" + request.clientId + "-" + request.refreshToken,
                    request.refreshToken);
        } else {
            error = new AuthorizationException("invalid_grant",
                    "the request has no authorization code or refresh token");
        }
        TokenResponse answer = response;
        AuthorizationException failure = error;
        new Handler(Looper.getMainLooper()).post(() -> callback.onTokenRequestCompleted(answer, failure));
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Service has been disposed and rendered inoperable");
        }
    }

    /** The first installed browser the configuration's BrowserMatcher accepts, or null. */
    private BrowserDescriptor pickBrowser() {
        PackageManager pm = context.getPackageManager();
        Set<String> customTabPackages = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentServices(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)) {
            customTabPackages.add(info.serviceInfo.packageName);
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com"));
        List<ResolveInfo> activities = pm.queryIntentActivities(view, PackageManager.MATCH_ALL);
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : activities) {
            String packageName = info.activityInfo.packageName;
            if (!seen.add(packageName)) continue;
            PackageInfo packageInfo;
            try {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            BrowserDescriptor descriptor = new BrowserDescriptor(packageName,
                    signatureHashes(packageInfo.signatures), packageInfo.versionName,
                    customTabPackages.contains(packageName));
            if (configuration.browserMatcher.matches(descriptor)) {
                return descriptor;
            }
        }
        return null;
    }

    private static Set<String> signatureHashes(Signature[] signatures) {
        Set<String> hashes = new HashSet<>();
        if (signatures == null) return hashes;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            for (Signature signature : signatures) {
                hashes.add(Base64.encodeToString(digest.digest(signature.toByteArray()),
                        Base64.URL_SAFE | Base64.NO_WRAP));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return hashes;
    }
}
