// Stand-in for Chrome's profile manager (Chrome is a host program, not rebuilt here).
package org.chromium.chrome.browser.profiles;

public class ProfileManager {
    private static final Profile a = new Profile();

    /**
     * The last used profile.
     */
    public static Profile b() {
        // This stub always returns the one fixed profile, whereas Chrome returns whichever profile
        // was last used.
        return a;
    }
}
