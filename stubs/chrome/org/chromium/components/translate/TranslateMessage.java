// Stand-in for Chrome's translate message (the translate banner); Chrome is a host program, not
// rebuilt here.
package org.chromium.components.translate;

public class TranslateMessage {
    /**
     * Whether the banner is on screen.
     */
    public boolean a;

    public static TranslateMessage create() {
        return new TranslateMessage();
    }

    public void showMessage() {
        a = true;
    }
}
