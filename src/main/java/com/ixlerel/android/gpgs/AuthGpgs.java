/*
 * Wraps Google Sign-In and Play Games achievements and leaderboards behind one lazily created
 * shared instance. init must run first: it stores the activity and client ID in static fields,
 * builds the sign-in client with an ID-token request and the games scopes, and asks Play Services
 * to make itself available. The three sign-in methods launch the same sign-in intent with
 * different request codes, so the host activity receives each result and can tell the flows apart.
 * isAuthenticated only checks the public mGoogleSignInAccount field, which this class clears on
 * logout but never fills from a sign-in result. Achievement and leaderboard calls return silently
 * while that field is null.
 */
package com.ixlerel.android.gpgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ixlerel.android.auth.LogoutCallback;
import com.ixlerel.android.auth.RevokeAccessCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AuthGpgs {

    /**
     * Request code for login(). googleIdToken uses LC_ACCOUNT_LINK and googleAuthData uses
     * LC_ACCOUNT_LINK_V2 with the identical intent, so the code is the only thing that separates
     * the results.
     */
    public static final int RC_GET_TOKEN = 9002;

    public static final int LC_ACCOUNT_LINK = 9999;
    public static final int LC_ACCOUNT_LINK_V2 = 10000;

    /**
     * Request code that is not used.
     */
    private static final int RC_UNUSED = 5001;
    /**
     * Codes for the achievements and leaderboard screens; this class does not read their results.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;

    public static String TAG = "[LCSDK]Gpgs";

    /**
     * These static fields are shared across the process and overwritten by each init call;
     * activity is the host for every intent and listener here.
     */
    public static String serverClientId;
    public static String packageName;
    public static String applicationId;
    public static Activity activity;
    public static Context context;
    public static Resources resources;
    public GoogleSignInClient mGoogleSignInClient;
    public GamesClient mGamesClient;
    public PlayersClient mPlayersClient;
    /**
     * Null means signed out for isAuthenticated(); logout's completion listener resets it to null.
     */
    public GoogleSignInAccount mGoogleSignInAccount = null;
    private static AuthGpgs authGpgs;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the methods
     * reach the shared client and account through it.
     */
    public static AuthGpgs getInstance() {
        if (authGpgs == null) {
            authGpgs = new AuthGpgs();
        }
        return authGpgs;
    }

    /**
     * Initialize
     *
     * @param srvClientId
     */
    public void init(Activity srvActivity, String srvClientId, String srvApplicationId) {
        // Must run before login, logout, googleIdToken and googleAuthData, which all use the
        // mGoogleSignInClient built below; the application context is kept apart from the
        // activity.
        serverClientId = srvClientId;
        applicationId = srvApplicationId;
        activity = srvActivity;
        context = srvActivity.getApplicationContext();
        Log.d(TAG, "serverClientId " + serverClientId);

        // Only warns: an ID without the expected suffix shows a long toast and a log line, and
        // setup carries on.
        validateServerClientID(serverClientId);

        // DEFAULT_GAMES_SIGN_IN plus requestIdToken(serverClientId) asks for an ID token issued
        // for that server client, together with the full and lite games scopes.
        GoogleSignInOptions gso =
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestIdToken(serverClientId)
                        .requestScopes(Games.SCOPE_GAMES, Games.SCOPE_GAMES_LITE)
                        .build();

        getInstance().mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        // makeGooglePlayServicesAvailable can show system UI, so it runs on the UI thread; if its
        // task fails, the Play Services store page is opened as a new document.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                GoogleApiAvailability.getInstance()
                        .makeGooglePlayServicesAvailable(activity)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if(!task.isSuccessful()){
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    activity.startActivity(browserIntent);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Trims first, so surrounding whitespace still passes; any value not ending in the suffix
     * triggers the warning.
     */
    private void validateServerClientID(String serverClientId) {
        String s = serverClientId.trim();
        String suffix = ".apps.googleusercontent.com";
        if (!s.endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;

            Log.w(TAG, message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when there is no activity or it is finishing; otherwise the sign-in result
     * comes back to the activity under RC_GET_TOKEN.
     */
    public void login() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // start the asynchronous sign in flow
                Intent signInIntent = getInstance().mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, RC_GET_TOKEN);
            }
        });
    }


    /**
     * The callback fires once sign-out completes, whether it succeeded or failed, right after the
     * stored account is cleared; it never fires if the activity is missing or finishing.
     */
    public void logout(final LogoutCallback logoutCallback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                getInstance().mGoogleSignInClient.signOut()
                        .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                mGoogleSignInAccount = null;
                                logoutCallback.onComplete();
                            }
                        });
            }
        });
    }

    public boolean isAuthenticated() {
        return mGoogleSignInAccount != null;
    }

    /**
     * Precondition: isAuthenticated() must be true, because this method and getAccountId read the
     * stored account without a null check.
     */
    public boolean isExpired() {
        return mGoogleSignInAccount.isExpired();
    }

    public String getAccountId() {
        return mGoogleSignInAccount.getId();
    }

    public void googleIdToken() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent signInIntent = getInstance().mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, LC_ACCOUNT_LINK);
            }
        });
    }

    public void googleAuthData() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent signInIntent = getInstance().mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, LC_ACCOUNT_LINK_V2);
            }
        });
    }

    /**
     * Runs on the calling thread with no activity check; the callback is tied to the activity's
     * lifecycle and fires on completion regardless of outcome, but not at all when init has not
     * built the client.
     */
    public void revokeAccess(final RevokeAccessCallback callback) {
        if (getInstance().mGoogleSignInClient != null) {
            getInstance().mGoogleSignInClient.revokeAccess()
                    .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            callback.onComplete();
                        }
                    });
        }
    }

    /**
     * Unlike leaderboardShowAll, this is not posted to the UI thread; the screen opens only after
     * the intent task succeeds, and a failure is just logged.
     */
    public void achievementShow() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!isAuthenticated()) {
            return;
        }

        Games.getAchievementsClient(activity, getInstance().mGoogleSignInAccount)
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        Log.d(TAG, ex.getMessage());
                    }
                });
    }

    /**
     * incrementImmediate adds steps to an incremental achievement; a failed task is only logged,
     * and an exception thrown while getting the client is caught and logged as well.
     */
    public void achievementIncrease(String achievementId, int steps) {
        if (!isAuthenticated()) {
            return;
        }

        Log.d(TAG, "achievementIncrease " + achievementId + " " + steps);

        try {
            Games.getAchievementsClient(activity, getInstance().mGoogleSignInAccount)
                    .incrementImmediate(achievementId, steps)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception ex) {
                            Log.d(TAG, ex.getMessage());
                        }
                    });
        } catch (Exception ex) {
            Log.d(TAG, "achievementIncrease Exception" + ex.getMessage());
        }
    }

    /**
     * Same pattern as achievementIncrease, but it unlocks the achievement outright.
     */
    public void achievementUnlock(String achievementId) {
        if (!isAuthenticated()) {
            return;
        }

        Log.d(TAG, "achievementUnlock " + achievementId);

        try {
            Games.getAchievementsClient(activity, getInstance().mGoogleSignInAccount)
                    .unlockImmediate(achievementId)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception ex) {
                            Log.d(TAG, ex.getMessage());
                        }
                    });
        } catch (Exception ex) {
            Log.d(TAG, "achievementUnlock Exception" + ex.getMessage());
        }
    }

    public void leaderboardShowAll() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Authentication is checked when the Runnable runs on the UI thread, not at the
                // time of the call.
                if (!isAuthenticated()) {
                    return;
                }

                Games.getLeaderboardsClient(activity, getInstance().mGoogleSignInAccount)
                        .getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception ex) {
                                Log.d(TAG, ex.getMessage());
                            }
                        });
            }
        });
    }

    public void leaderboardShow(String leaderboardId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!isAuthenticated()) {
            return;
        }

        Games.getLeaderboardsClient(activity, getInstance().mGoogleSignInAccount)
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        Log.d(TAG, ex.getMessage());
                    }
                });
    }

    /**
     * Fire-and-forget: the outcome of submitScore is not observed, and the int score is widened to
     * the API's long.
     */
    public void leaderboardScore(String leaderboardId, int score) {
        if (!isAuthenticated()) {
            return;
        }

        Games.getLeaderboardsClient(activity, getInstance().mGoogleSignInAccount)
                .submitScore(leaderboardId, score);
    }

    /**
     * Formats in the device's default time zone as zero-padded year-month-day, a literal T and
     * 24-hour time, with no milliseconds or zone offset; each call builds a new formatter.
     */
    public static String getDateToShortString(Date dateToConvert) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return df.format(dateToConvert);
    }
}
