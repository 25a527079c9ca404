// Stand-in for Chrome's download controller (Chrome is a host program, not rebuilt here): the
// downloads it was told have completed.
package org.chromium.chrome.browser.download;

import java.util.ArrayList;
import java.util.List;

public class DownloadController {
    public static final List<DownloadInfo> a = new ArrayList<>();

    public static void onDownloadCompleted(Object callback, DownloadInfo info) {
        // This stub only records the download in a static list; Chrome's controller hands it on to
        // its download service.
        a.add(info);
    }
}
