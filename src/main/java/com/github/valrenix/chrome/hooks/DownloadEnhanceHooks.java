/*
 * Watches the host browser's download pipeline and, when a finished download's type is enabled in
 * PrefBridge, opens the file in another app. hook installs four interceptors, and each reads a
 * file name, MIME type and path from reflected fields of an argument, using the name when the path
 * is empty. Each passes the pair to shouldAutoOpen, whose per-category preference checks decide
 * eligibility, then hands the file to dispatchFileOpen. That method debounces repeats through two
 * shared static fields and, on a new thread, resolves a content URI and starts an ACTION_VIEW
 * intent. armDuplicateBackup is separate: it renames existing files aside and records each rename
 * in a lock-guarded map.
 */
package com.github.valrenix.chrome.hooks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.utils.HookHelper;
import com.github.valrenix.chrome.utils.ReflectHelper;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Download Enhancement Hooks (libxposed)
 * Handles duplicate-download backup renaming and Intent opening post-download.
 */
public class DownloadEnhanceHooks {

    private static final String TAG = "EnhancedChrome-Dl";
    /**
     * Appended to the existing file's name by armDuplicateBackup, so report.pdf becomes
     * report.pdf.enhanced-bak in the same directory.
     */
    private static final String BAK_SUFFIX = ".enhanced-bak";

    /**
     * Maps a file's absolute path to its backup's absolute path; every write goes through
     * sBackupLock, as a plain HashMap has no synchronization of its own.
     */
    private static final Map<String, String> sBackups = new HashMap<>();
    private static final Object sBackupLock = new Object();
    /**
     * Holds the last dispatched path of any file type. It is volatile because the hook threads
     * read it.
     */
    private static volatile String sLastDispatchedFile = null;
    /**
     * Wall-clock milliseconds of the dispatch recorded with sLastDispatchedFile; together they set
     * the 3000 ms debounce window in dispatchFileOpen.
     */
    private static volatile long  sLastDispatchTime    = 0L;

    /**
     * Each helper wraps its class lookup and hooking in try/catch, so a class absent from the host
     * leaves the other hooks installed.
     */
    public static void hook(XposedInterface xi, ClassLoader cl) {
        hookDownloadMessage(xi, cl);
        hookDownloadUtils(xi, cl);
        hookOfflineItemVisuals(xi, cl);
        hookDownloadController(xi, cl);
    }

    // ── Download completion ────────────────────────────────────────────────────

    private static void hookDownloadMessage(XposedInterface xi, ClassLoader cl) {
        // The class name is chosen with the host class loader and computed outside the try so both
        // log lines below can name it.
        String cls = ChromeVersionHelper.getDownloadMessageClass(cl);
        try {
            Class<?> msgClass = ReflectHelper.findClass(cls, cl);
            if (msgClass == null) return;

            // Every method named d on the class gets this interceptor; it only inspects the first
            // argument and always ends by calling chain.proceed, so the original call still runs.
            HookHelper.hookAllMethods(xi, msgClass, "d", chain -> {
                List<Object> args = chain.getArgs();
                if (args != null && !args.isEmpty()) {
                    Object message = args.get(0);
                    if (message != null) {
                        try {
                            // Reading a field the object lacks throws; the catch below logs it and
                            // the hook still proceeds.
                            int downloadState = ReflectHelper.getIntField(message, "q0");
                            // Acts only when the state is 2, a finished download. Other values
                            // just proceed.
                            if (downloadState == 2) {
                                String filePath = (String) ReflectHelper.getObjectField(message, "i0");
                                String mimeType = (String) ReflectHelper.getObjectField(message, "j0");
                                String fileName = (String) ReflectHelper.getObjectField(message, "T");
                                // When the path is empty, the file name stands in, and
                                // shouldAutoOpen then matches on its ending.
                                if (filePath == null || filePath.isEmpty()) filePath = fileName;
                                
                                if (shouldAutoOpen(mimeType, filePath)) {
                                    // dispatchFileOpen returns at once and the intent is sent
                                    // later from its own thread, so the original method is not
                                    // held up.
                                    dispatchFileOpen(filePath, mimeType, cl);
                                }
                            }
                        } catch (Throwable t) {
                            Log.w(TAG, "DownloadMessage hook error: " + t.getMessage());
                        }
                    }
                }
                return chain.proceed();
            });
            Log.i(TAG, "Hooked " + cls + ".d for download completion");
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook " + cls + ": " + t.getMessage());
        }
    }

    private static void hookDownloadUtils(XposedInterface xi, ClassLoader cl) {
        try {
            Class<?> utilsClass = ReflectHelper.findClass("org.chromium.chrome.browser.download.DownloadUtils", cl);
            if (utilsClass == null) return;

            // Unlike the other hooks, this one can replace the original call: when the file is
            // eligible and a path resolves, it returns true without calling chain.proceed, so the
            // original method never runs.
            HookHelper.hookAllMethods(xi, utilsClass, "a", chain -> {
                List<Object> args = chain.getArgs();
                if (args != null && !args.isEmpty()) {
                    Object message = args.get(0);
                    if (message != null) {
                        try {
                            String fileName = (String) ReflectHelper.getObjectField(message, "a");
                            String mimeType = (String) ReflectHelper.getObjectField(message, "b");
                            String filePath = (String) ReflectHelper.getObjectField(message, "i");
                            // An empty path falls back to the name, e.g. path "" with name "a.pdf"
                            // gives "a.pdf", which resolveFilePath then looks for in download
                            // folders.
                            if (filePath == null || filePath.isEmpty()) filePath = fileName;
                            
                            if (shouldAutoOpen(mimeType, filePath)) {
                                // resolveFilePath returns filePath unchanged when no folder holds
                                // the file, so for a non-empty path resolved is non-empty and
                                // dispatch goes ahead even with a bare name.
                                String resolved = resolveFilePath(filePath, fileName, cl);
                                if (resolved != null && !resolved.isEmpty()) {
                                    dispatchFileOpen(resolved, mimeType, cl);
                                    return true;
                                }
                            }
                        } catch (Throwable t) {}
                    }
                }
                // Reached when the file is not eligible, the path resolves to null, or reading
                // fields threw; the original method then runs normally.
                return chain.proceed();
            });
            Log.i(TAG, "Hooked DownloadUtils.a");
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook DownloadUtils.a: " + t.getMessage());
        }
    }

    private static void hookOfflineItemVisuals(XposedInterface xi, ClassLoader cl) {
        // Both names are tried; each class found is hooked, and a missing one is skipped without
        // ending the loop.
        String[] visualsClasses = {"l8i", "zkg"};
        for (String cls : visualsClasses) {
            try {
                Class<?> visualsClass = ReflectHelper.findClass(cls, cl);
                if (visualsClass == null) continue;

                HookHelper.hookAllMethods(xi, visualsClass, "f", chain -> {
                    // The original method runs first and its result is returned unchanged; the
                    // auto-open check happens afterwards only as a side effect.
                    Object result = chain.proceed();
                    List<Object> args = chain.getArgs();
                    if (args != null && !args.isEmpty()) {
                        Object item = args.get(0);
                        if (item != null) {
                            try {
                                String fileName = (String) ReflectHelper.getObjectField(item, "e0");
                                String mimeType = (String) ReflectHelper.getObjectField(item, "f0");
                                String filePath = (String) ReflectHelper.getObjectField(item, "P");
                                if (filePath == null || filePath.isEmpty()) filePath = fileName;
                                
                                if (shouldAutoOpen(mimeType, filePath)) {
                                    dispatchFileOpen(filePath, mimeType, cl);
                                }
                            } catch (Throwable t) {}
                        }
                    }
                    return result;
                });
            } catch (Throwable t) {}
        }
    }

    private static void hookDownloadController(XposedInterface xi, ClassLoader cl) {
        try {
            Class<?> ctrlClass = ReflectHelper.findClass("org.chromium.chrome.browser.download.DownloadController", cl);
            if (ctrlClass == null) return;

            HookHelper.hookAllMethods(xi, ctrlClass, "onDownloadCompleted", chain -> {
                Object result = chain.proceed();
                List<Object> args = chain.getArgs();
                // Here the second argument carries the fields; a call with fewer than two
                // arguments skips the check.
                if (args != null && args.size() >= 2) {
                    Object info = args.get(1);
                    if (info != null) {
                        try {
                            String fileName = (String) ReflectHelper.getObjectField(info, "e");
                            String filePath = (String) ReflectHelper.getObjectField(info, "g");
                            String mimeType = (String) ReflectHelper.getObjectField(info, "c");
                            if (filePath == null || filePath.isEmpty()) filePath = fileName;
                            if (shouldAutoOpen(mimeType, filePath)) {
                                dispatchFileOpen(filePath, mimeType, cl);
                            }
                        } catch (Throwable t) {}
                    }
                }
                return result;
            });
            Log.i(TAG, "Hooked DownloadController.onDownloadCompleted");
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook DownloadController: " + t.getMessage());
        }
    }

    // ── Duplicate-file backup ──────────────────────────────────────────────────

    public static void armDuplicateBackup(Object[] args) {
        // Every String argument containing a slash is treated as a path and all others are
        // skipped. An existing file is renamed only when no backup of that name exists yet, so a
        // second duplicate leaves the first backup untouched and the current file in place.
        if (args == null) return;
        try {
            for (Object arg : args) {
                if (!(arg instanceof String)) continue;
                String p = (String) arg;
                if (!p.contains("/")) continue;
                File f = new File(p);
                File dir = f.getParentFile();
                if (dir != null && f.exists()) {
                    // Move the existing file aside to "<name>.enhanced-bak" and remember the mapping.
                    File bak = new File(dir, f.getName() + BAK_SUFFIX);
                    // renameTo reports failure by returning false, in which case nothing is
                    // recorded, so the map holds only renames that succeeded.
                    if (!bak.exists() && f.renameTo(bak)) {
                        synchronized (sBackupLock) { sBackups.put(f.getAbsolutePath(), bak.getAbsolutePath()); }
                        Log.i(TAG, "Duplicate backup created -> " + bak.getName());
                    }
                }
            }
        } catch (Throwable t) {
            // A throw partway through the arguments ends the loop; renames already done stay on
            // disk and in the map.
            Log.w(TAG, "armDuplicateBackup error: " + t.getMessage());
        }
    }

    // ── Intent dispatch ────────────────────────────────────────────────────────

    public static boolean shouldAutoOpen(String mimeType, String fileName) {
        // The APK check comes first and uses its own preference, so an APK is judged even when the
        // general extension switch is off.
        if (isApk(mimeType, fileName)) return PrefBridge.isAutoInstallApkEnabled();

        // Master switch for every non-APK category.
        if (!PrefBridge.isAutoOpenExtEnabled()) return false;
        // Nulls become empty strings and both inputs are lowercased, so isExt and the prefix
        // checks never see null and matching ignores case; "REPORT.PDF" matches ".pdf".
        mimeType = mimeType == null ? "" : mimeType.toLowerCase();
        fileName = fileName == null ? "" : fileName.toLowerCase();

        // The first matching branch wins: a file with MIME text/csv named data.csv reaches the
        // spreadsheet branch before the text branch, so the spreadsheet preference decides.
        if (mimeType.equals("application/pdf") || fileName.endsWith(".pdf")) {
            return PrefBridge.isAutoOpenPdfEnabled();
        } else if (isExt(fileName, ".zip", ".7z", ".rar", ".tar", ".gz")) {
            return PrefBridge.isAutoOpenArchiveEnabled();
        } else if (isExt(fileName, ".doc", ".docx", ".odt", ".rtf")) {
            return PrefBridge.isAutoOpenDocumentEnabled();
        } else if (isExt(fileName, ".xls", ".xlsx", ".csv", ".ods")) {
            return PrefBridge.isAutoOpenSpreadsheetEnabled();
        } else if (isExt(fileName, ".ppt", ".pptx", ".odp")) {
            return PrefBridge.isAutoOpenPresentationEnabled();
        } else if (mimeType.startsWith("text/") || isExt(fileName, ".txt", ".md", ".log")) {
            return PrefBridge.isAutoOpenTextEnabled();
        } else if (mimeType.startsWith("image/") || isExt(fileName, ".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp")) {
            return PrefBridge.isAutoOpenImageEnabled();
        } else if (mimeType.startsWith("video/") || isExt(fileName, ".mp4", ".mkv", ".webm", ".avi", ".mov")) {
            return PrefBridge.isAutoOpenVideoEnabled();
        } else if (mimeType.startsWith("audio/") || isExt(fileName, ".mp3", ".flac", ".ogg", ".wav", ".m4a")) {
            return PrefBridge.isAutoOpenAudioEnabled();
        } else if (isExt(fileName, ".epub", ".mobi")) {
            return PrefBridge.isAutoOpenEbookEnabled();
        }
        // Anything unmatched, such as a .exe file, is never auto-opened.
        return false;
    }

    /**
     * True when the MIME contains package-archive, as application/vnd.android.package-archive
     * does, or the name ends in .apk in any case; nulls simply fail that test.
     */
    public static boolean isApk(String mimeType, String fileName) {
        if (mimeType != null && mimeType.contains("package-archive")) return true;
        return fileName != null && fileName.toLowerCase().endsWith(".apk");
    }

    /**
     * Expects a lowercased name; it is a plain suffix test, so "file.tar.gz" matches ".gz".
     */
    private static boolean isExt(String name, String... exts) {
        for (String ext : exts) if (name.endsWith(ext)) return true;
        return false;
    }

    private static void dispatchFileOpen(String filePath, String mimeType, ClassLoader cl) {
        long now = System.currentTimeMillis();
        // The same path within 3000 ms of the last dispatch is dropped, because several of the
        // hooks above can report the same file. A different path, or the same one after 3 s, goes
        // through; a null path is never debounced.
        if (filePath != null && filePath.equals(sLastDispatchedFile) && (now - sLastDispatchTime) < 3000) {
            return; // De-bounce duplicate fires
        }
        // Recorded before the thread starts, so a second call arriving while the first is still
        // waiting is already debounced.
        sLastDispatchedFile = filePath;
        sLastDispatchTime   = now;

        new Thread(() -> {
            String finalMimeType = mimeType;
            try {
                // The 300 ms pause runs on the new thread, so the hooked method is not delayed by
                // it.
                Thread.sleep(300);
                Context ctx = getAppContext(cl);
                if (ctx == null) {
                    Log.w(TAG, "No context available to open file: " + filePath);
                    return;
                }

                Uri uri = resolveContentUri(filePath, cl, ctx);
                if (uri == null) {
                    Log.w(TAG, "Failed to resolve Content URI for: " + filePath);
                    return;
                }

                // Determine MIME type for the intent
                if (isApk(finalMimeType, filePath)) {
                    finalMimeType = "application/vnd.android.package-archive";
                } else if (finalMimeType == null || finalMimeType.isEmpty()) {
                    finalMimeType = "*/*";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, finalMimeType);
                // startActivity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the read
                // grant lets the receiving app open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                
                ctx.startActivity(intent);
                Log.i(TAG, "Dispatched open intent for: " + filePath + " (" + finalMimeType + ")");
            } catch (Throwable t) {
                Log.e(TAG, "Failed to launch intent for file: " + filePath + " -> " + t.getMessage());
            }
        }).start();
    }

    /**
     * Tries two sources in order and returns the first usable content URI, or null when both fail.
     */
    private static Uri resolveContentUri(String filePath, ClassLoader cl, Context ctx) {
        try {
            Class<?> cls = Class.forName("org.chromium.chrome.browser.download.DownloadUtils", false, cl);
            // Scans DownloadUtils for any static method taking one String and returning Uri, and
            // uses the first non-empty, non-file result; getDeclaredMethods gives no guaranteed
            // order, so which match is tried first is not fixed.
            for (Method m : cls.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) || !m.getReturnType().equals(Uri.class)) continue;
                Class<?>[] types = m.getParameterTypes();
                if (types.length == 1 && types[0].equals(String.class)) {
                    Object uriObj = m.invoke(null, filePath);
                    if (uriObj instanceof Uri && !Uri.EMPTY.equals(uriObj) && !"file".equals(((Uri) uriObj).getScheme())) {
                        return (Uri) uriObj;
                    }
                }
            }
        } catch (Throwable ignore) {}

        // Query MediaStore by display name if DownloadUtils provides none
        try {
            File f = new File(filePath);
            ContentResolver cr = ctx.getContentResolver();
            Uri table = MediaStore.Files.getContentUri("external");
            // Matches rows by display name only, newest DATE_ADDED first; for /x/report.pdf it
            // takes the most recently added report.pdf anywhere on external storage.
            Cursor c = cr.query(table, new String[]{ MediaStore.Files.FileColumns._ID }, MediaStore.Files.FileColumns.DISPLAY_NAME + "=?", new String[]{ f.getName() }, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            if (c != null) {
                if (c.moveToFirst()) {
                    long id = c.getLong(0);
                    // The cursor is closed both when a row is found and when it is empty.
                    c.close();
                    return ContentUris.withAppendedId(table, id);
                }
                c.close();
            }
        } catch (Throwable ignore) {}

        return null;
    }

    /**
     * Returns the first existing candidate: the given absolute path, then the name in the public
     * Downloads folder, then in PathUtils.getDownloadsDirectory(), then in a Download folder under
     * each external files dir. If none exists or anything throws, filePath comes back unchanged,
     * possibly a bare name or null.
     */
    public static String resolveFilePath(String filePath, String fileName, ClassLoader cl) {
        try {
            // Only absolute paths are checked directly; a relative one such as "a.pdf" goes
            // straight to the name search.
            if (filePath != null && !filePath.isEmpty() && filePath.startsWith("/")) {
                File f = new File(filePath);
                if (f.exists()) return f.getAbsolutePath();
            }

            // The explicit name wins; otherwise the last path segment is used, e.g. "/x/y/a.pdf"
            // gives "a.pdf".
            String nameToTry = (fileName != null && !fileName.isEmpty()) ? fileName : ((filePath != null) ? new File(filePath).getName() : null);
            if (nameToTry == null || nameToTry.isEmpty()) return null;

            // Check Public downloads folder
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir != null) {
                File target = new File(downloadDir, nameToTry);
                if (target.exists()) return target.getAbsolutePath();
            }

            // Check Chromium internal download directory
            try {
                Class<?> cls = Class.forName("org.chromium.base.PathUtils", false, cl);
                // Called reflectively through the host class loader; a missing class or method is
                // ignored and the search moves on.
                Object path = cls.getMethod("getDownloadsDirectory").invoke(null);
                if (path instanceof String && !TextUtils.isEmpty((String) path)) {
                    File target = new File((String) path, nameToTry);
                    if (target.exists()) return target.getAbsolutePath();
                }
            } catch (Throwable ignore) {}

            // Fallback: "Download" under each external files dir
            Context ctx = getAppContext(cl);
            if (ctx != null) {
                File[] extDirs = ctx.getExternalFilesDirs(null);
                if (extDirs != null) {
                    for (File ed : extDirs) {
                        if (ed != null) {
                            File target = new File(new File(ed, "Download"), nameToTry);
                            if (target.exists()) return target.getAbsolutePath();
                        }
                    }
                }
            }
        } catch (Throwable ignore) {}
        return filePath;
    }

    /**
     * Prefers the static field d of ApplicationStatus, read reflectively; if that fails or holds
     * no Context, falls back to ActivityThread.currentApplication(). Returns null when both fail,
     * which makes dispatchFileOpen log and give up.
     */
    public static Context getAppContext(ClassLoader cl) {
        if (cl != null) {
            try {
                Class<?> stat = ReflectHelper.findClass("org.chromium.base.ApplicationStatus", cl);
                if (stat != null) {
                    Field fApp = ReflectHelper.findField(stat, "d");
                    if (fApp != null) {
                        Object ctx = fApp.get(null);
                        if (ctx instanceof Context) return (Context) ctx;
                    }
                }
            } catch (Throwable ignore) {}
        }

        try {
            // ActivityThread is a hidden framework class, so it is reached by reflection;
            // currentApplication() gives the process's Application object.
            Object ctx = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (ctx instanceof Context) return (Context) ctx;
        } catch (Throwable ignore) {}

        return null;
    }
}
