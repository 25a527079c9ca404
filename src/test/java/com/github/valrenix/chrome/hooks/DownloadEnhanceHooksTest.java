/*
 * Checks the download hooks' helpers that run without any hook installed: whether a finished
 * download should open itself, whether it is an APK, and where its file really is. Only the
 * auto-open test writes preferences, after the static PrefBridge state has been reset so that init
 * reads them.
 */
package com.github.valrenix.chrome.hooks;

import android.content.Context;
import android.os.Environment;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.data.PrefConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadEnhanceHooksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ClassLoader chrome = getClass().getClassLoader();

    @Before
    public void forgetEarlierSettings() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(PrefBridge.class, "sCache").clear();
        ReflectionHelpers.setStaticField(PrefBridge.class, "sLastProviderCheck", 0L);
    }

    @Test
    public void autoOpenTriesApkThenExtensionsBeforeMimePrefixes() {
        context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PrefConst.KEY_AUTO_OPEN_EXT, true).putBoolean(PrefConst.KEY_AUTO_OPEN_SPREADSHEET, true)
                .putBoolean(PrefConst.KEY_AUTO_OPEN_TEXT, false).putBoolean(PrefConst.KEY_AUTO_INSTALL_APK, false).commit();
        PrefBridge.init(context);
        // The CSV extension matches in any case and its spreadsheet switch is on, so this opens
        // even though text types are switched off.
        assertTrue(DownloadEnhanceHooks.shouldAutoOpen("text/csv", "Sheet.CSV"));
        // With no extension, the text/ MIME prefix decides, and its switch is off.
        assertFalse(DownloadEnhanceHooks.shouldAutoOpen("text/csv", "sheet"));
        // The APK MIME type is checked first and APK install is off, so the .csv name is never
        // considered.
        assertFalse(DownloadEnhanceHooks.shouldAutoOpen("application/vnd.android.package-archive", "sheet.csv"));
        assertFalse(DownloadEnhanceHooks.shouldAutoOpen(null, null));
    }

    @Test
    public void apkByMimeTypeOrByName() {
        assertTrue(DownloadEnhanceHooks.isApk("application/vnd.android.package-archive", "file.bin"));
        // A name ending in .APK counts in any case. In the next line only the last extension
        // counts, so .apk.zip is not an APK.
        assertTrue(DownloadEnhanceHooks.isApk(null, "App.APK"));
        assertFalse(DownloadEnhanceHooks.isApk("application/zip", "app.apk.zip"));
        assertFalse(DownloadEnhanceHooks.isApk(null, null));
    }

    @Test
    public void filePathIsTheGivenFileThenFoundByNameElseTheInput() throws Exception {
        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File appDownloads = new File(context.getExternalFilesDirs(null)[0], "Download");
        // both.pdf exists in the public and the app Downloads folders; app-only.pdf exists only in
        // the app folder.
        File both = create(new File(publicDownloads, "both.pdf"));
        create(new File(appDownloads, "both.pdf"));
        File appOnly = create(new File(appDownloads, "app-only.pdf"));

        assertEquals(appOnly.getAbsolutePath(), DownloadEnhanceHooks.resolveFilePath(appOnly.getAbsolutePath(), null, chrome));
        // A path that no longer exists is looked up by its last segment, and the public Downloads
        // copy wins over the app's.
        assertEquals(both.getAbsolutePath(), DownloadEnhanceHooks.resolveFilePath("/gone/both.pdf", null, chrome));
        // When the path is not a file, the given name is searched for instead.
        assertEquals(appOnly.getAbsolutePath(), DownloadEnhanceHooks.resolveFilePath("relative", "app-only.pdf", chrome));
        // A file found nowhere returns the input path unchanged. With no path and an empty name,
        // the result is null.
        assertEquals("missing.pdf", DownloadEnhanceHooks.resolveFilePath("missing.pdf", null, chrome));
        assertNull(DownloadEnhanceHooks.resolveFilePath(null, "", chrome));
    }

    private static File create(File file) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }
}
