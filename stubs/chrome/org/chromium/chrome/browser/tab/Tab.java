// Stand-in for a Chrome tab (Chrome is a host program, not rebuilt here): the page it shows.
package org.chromium.chrome.browser.tab;

import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.url.GURL;

public class Tab {
    private GURL a;

    public Tab(GURL url) {
        a = url;
    }

    public GURL getUrl() {
        return a;
    }

    public void loadUrl(LoadUrlParams params) {
        // In this stub the URL changes at once; in Chrome, loadUrl starts a navigation and the URL
        // changes only when it commits.
        a = new GURL(params.a);
    }
}
