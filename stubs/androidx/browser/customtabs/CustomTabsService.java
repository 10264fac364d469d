/*
 * Stand-in for androidx.browser's CustomTabsService (an AAR that Maven can't put on a class path).
 * Only the action name that browsers offering Custom Tabs register a service for is needed: the
 * code asks the device's PackageManager which packages have such a service. No service runs.
 */
package androidx.browser.customtabs;

import android.app.Service;

public abstract class CustomTabsService extends Service {
    public static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";
}
