// Stand-in for Chrome's browsing profile (Chrome is a host program, not rebuilt here).
package org.chromium.chrome.browser.profiles;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    /**
     * URLs of the recently closed tabs.
     */
    public final List<String> a = new ArrayList<>();
}
