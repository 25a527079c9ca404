// Stand-in for Chrome's message property model (Chrome is a host program, not rebuilt here).
package org.chromium.ui.modelutil;

import java.util.HashMap;
import java.util.Map;

public class PropertyModel {
    /**
     * The message's properties by key, such as its type and title.
     */
    public final Map<String, Object> b = new HashMap<>();
}
