// Stand-in for a Chrome download item (Chrome is a host program, not rebuilt here).
package org.chromium.components.offline_items_collection;

public class OfflineItem {
    /**
     * The file name.
     */
    public String T;
    /**
     * The file path.
     */
    public String i0;
    /**
     * The MIME type.
     */
    public String j0;
    /**
     * The state; 2 is complete.
     */
    public int q0;

    public OfflineItem(String fileName, String filePath, String mimeType, int state) {
        T = fileName;
        i0 = filePath;
        j0 = mimeType;
        q0 = state;
    }
}
