/*
 * Stand-in for the Facebook SDK's FacebookCallback (facebook-core, an AAR that Maven can't put on
 * a class path). The three outcomes of a login, called from CallbackManager.onActivityResult.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
