// Stand-in for Chrome's page load parameters (Chrome is a host program, not rebuilt here).
package org.chromium.content_public.browser;

public class LoadUrlParams {
    /**
     * The URL to load.
     */
    public String a;
    public int b;

    public LoadUrlParams(String url, int transitionType) {
        a = url;
        b = transitionType;
    }
}
