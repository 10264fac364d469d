/*
 * Stand-in for androidx.browser's CustomTabsIntent (an AAR that Maven can't put on a class path,
 * and Custom Tabs need a real browser app). The Builder keeps the toolbar colour it is given, and
 * build() returns a CustomTabsIntent whose intent is a plain ACTION_VIEW carrying that colour as
 * an extra; AppAuth's stand-in starts from it when the chosen browser offers Custom Tabs.
 */
package androidx.browser.customtabs;

import android.content.Intent;

public final class CustomTabsIntent {
    private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

    /** The ACTION_VIEW intent a browser would be started with. */
    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public static final class Builder {
        private Integer toolbarColor;

        public Builder() {
        }

        public Builder setToolbarColor(int color) {
            toolbarColor = color;
            return this;
        }

        public CustomTabsIntent build() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (toolbarColor != null) {
                intent.putExtra(EXTRA_TOOLBAR_COLOR, toolbarColor.intValue());
            }
            return new CustomTabsIntent(intent);
        }
    }
}
