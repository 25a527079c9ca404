// Stand-in for a Chrome download's details (Chrome is a host program, not rebuilt here).
package org.chromium.chrome.browser.download;

public class DownloadInfo {
    /**
     * The MIME type.
     */
    public String c;
    /**
     * The file name.
     */
    public String e;
    /**
     * The file path.
     */
    public String g;

    public DownloadInfo(String fileName, String filePath, String mimeType) {
        e = fileName;
        g = filePath;
        c = mimeType;
    }
}
