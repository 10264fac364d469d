/*
 * Stand-in for the Facebook SDK's login screen (facebook-core, an AAR that Maven can't put on a
 * class path; the real screen talks to Facebook's servers or the Facebook app). It is a plain
 * Activity that shows nothing. LoginManager starts it for result with the requested permissions;
 * whoever plays the user (the example or a test) answers with a result Intent carrying
 * EXTRA_ACCESS_TOKEN (with RESULT_OK) or EXTRA_ERROR, or with RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity {
    /** ArrayList<String> of the requested read permissions, in the starting Intent. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** The access token string, in a RESULT_OK result Intent. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    /** An error message, in a result Intent; it makes the login fail with that message. */
    public static final String EXTRA_ERROR = "error";
}
