// Stand-in for Chrome's download utilities (Chrome is a host program, not rebuilt here): the
// content URI that Chrome's file provider serves a downloaded file under.
package org.chromium.chrome.browser.download;

import android.net.Uri;

public class DownloadUtils {
    public static Uri b(String filePath) {
        return new Uri.Builder().scheme("content").authority("com.android.chrome.FileProvider")
                .appendPath("download").appendEncodedPath(filePath.replaceFirst("^/+", "")).build();
    }
}
