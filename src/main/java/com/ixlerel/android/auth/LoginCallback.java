/*
 * Empty interface: it declares no login callbacks.
 */
package com.ixlerel.android.auth;

public interface LoginCallback {
}
