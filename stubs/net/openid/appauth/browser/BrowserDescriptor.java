/*
 * Stand-in for AppAuth's BrowserDescriptor (AppAuth is an AAR that Maven can't put on a class
 * path). It describes one browser found on the device's PackageManager: its package, the SHA-512
 * hashes of its signatures, its version name, and whether it offers a Custom Tabs service.
 */
package net.openid.appauth.browser;

import java.util.Set;

public class BrowserDescriptor {
    public final String packageName;
    public final Set<String> signatureHashes;
    public final String version;
    public final Boolean useCustomTab;

    public BrowserDescriptor(String packageName, Set<String> signatureHashes, String version,
            boolean useCustomTab) {
        this.packageName = packageName;
        this.signatureHashes = signatureHashes;
        this.version = version;
        this.useCustomTab = useCustomTab;
    }
}
