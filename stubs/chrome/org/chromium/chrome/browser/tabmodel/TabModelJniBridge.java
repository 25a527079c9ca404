// Stand-in for Chrome's tab model (Chrome is a host program, not rebuilt here): holds its tabs in
// order; a closed tab goes to the profile's recently-closed list.
package org.chromium.chrome.browser.tabmodel;

import org.chromium.chrome.browser.profiles.ProfileManager;
import org.chromium.chrome.browser.tab.Tab;
import org.chromium.url.GURL;

import java.util.ArrayList;
import java.util.List;

public class TabModelJniBridge {
    private final List<Tab> a = new ArrayList<>();

    public int getCount() {
        return a.size();
    }

    public Tab getTabAt(int index) {
        return a.get(index);
    }

    public Tab openNewTab(Tab parent, GURL url) {
        // This stub ignores the parent and always appends the tab last; Chrome can place a child
        // tab beside its parent.
        Tab tab = new Tab(url);
        a.add(tab);
        return tab;
    }

    public boolean closeTab(Tab tab) {
        if (!a.remove(tab)) return false;
        ProfileManager.b().a.add(tab.getUrl().k());
        return true;
    }
}
