// Stand-in for Chrome's URL class (Chrome is a host program, not rebuilt here): holds its spec.
package org.chromium.url;

public class GURL {
    private final String a;

    public GURL(String spec) {
        // Keeps the spec exactly as given, while Chrome's GURL parses and canonicalizes the string
        // it is built from.
        a = spec;
    }

    /**
     * The spec.
     */
    public String k() {
        return a;
    }
}
