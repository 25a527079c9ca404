// Stand-in for Chrome's main activity (Chrome is a host program, not rebuilt here): holds the tab
// model selector.
package org.chromium.chrome.browser;

import android.app.Activity;

public class ChromeTabbedActivity extends Activity {
    public Object a;
}
