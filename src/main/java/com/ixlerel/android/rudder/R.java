package com.ixlerel.android.rudder;

/**
 * 안드로이드 리소스 클래스
 */
public final class R {
    private R() {}
}
