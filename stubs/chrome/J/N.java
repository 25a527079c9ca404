// Stand-in for Chrome's native method table (Chrome is a host program, not rebuilt here): only the
// browsing-data removal that the clean start calls.
package J;

import org.chromium.chrome.browser.profiles.Profile;

public class N {
    /**
     * Removes the given data types from a profile; type 8 is the recently closed tabs.
     */
    public static void VIOOOOOOO(int a, int b, Object profile, Object c, Object dataTypes,
            Object d, Object e, Object f, Object g) {
        for (int type : (int[]) dataTypes) {
            // In this stub only type 8 has any effect and all other arguments are ignored;
            // Chrome's native removal acts on every requested type.
            if (type == 8) ((Profile) profile).a.clear();
        }
    }
}
