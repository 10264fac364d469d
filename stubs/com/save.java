/*
 * Stand-in for the class com.save, an outside class whose code isn't available (it is not in any
 * registry and nothing in the project says what it does). OverrideUnityActivity calls save.a(this)
 * before its onCreate; here that call does nothing.
 */
package com;

import android.app.Activity;

public class save {
    public static void a(Activity activity) {
    }
}
