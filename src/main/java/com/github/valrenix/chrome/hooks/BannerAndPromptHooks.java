/*
 * Hides the host browser's download and translate message banners and shows a "download finished"
 * toast, using libxposed interceptors installed through HookHelper. hook() is the entry point; its
 * version-specific class names come from ChromeVersionHelper, so version detection runs on the
 * first lookup. Preferences are read through PrefBridge each time an intercepted call runs, not at
 * install time. Two completion paths can report one download, and showDownloadToast filters
 * repeats through the shared last-file and last-time fields. A failed lookup or hook is logged and
 * skipped, and the other hooks still install.
 */
package com.github.valrenix.chrome.hooks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.utils.HookHelper;
import com.github.valrenix.chrome.utils.ReflectHelper;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.util.List;
import java.util.Map;

public class BannerAndPromptHooks {
    private static final String TAG = "EnhancedChrome-Banner";

    /**
     * Name and timestamp of the last toasted download, used only by showDownloadToast's debounce;
     * volatile so a write from one thread is visible to the next caller.
     */
    private static volatile String sLastToastFile = null;
    private static volatile long sLastToastTime = 0L;

    /**
     * Each helper catches its own failures, so a class missing from this build does not stop the
     * later helpers from running.
     */
    public static void hook(XposedInterface xi, ClassLoader loader) {
        hookDownloadBanner(xi, loader);
        hookTranslateMessage(xi, loader);
        hookDownloadBannerToast(xi, loader);
    }

    private static void hookDownloadBanner(XposedInterface xi, ClassLoader loader) {
        String downloadMessageClass = ChromeVersionHelper.getDownloadMessageClass(loader);
        try {
            Class<?> cls = ReflectHelper.findClass(downloadMessageClass, loader);
            if (cls != null) {
                // Returning null without calling chain.proceed() skips the original "i", so the
                // banner is never built; while the preference is on, every call is dropped without
                // looking at its arguments.
                HookHelper.hookAllMethods(xi, cls, "i", chain -> {
                    if (PrefBridge.isHideDownloadBannerEnabled()) {
                        Log.i(TAG, "Suppressed download banner on " + downloadMessageClass + ".i");
                        return null;
                    }
                    return chain.proceed();
                });
                Log.i(TAG, "Hooked " + downloadMessageClass + ".i for hide download banner");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook " + downloadMessageClass + ".i: " + t.getMessage());
        }

        String messageDispatcherClass = ChromeVersionHelper.getMessageDispatcherClass(loader);
        try {
            Class<?> cls = ReflectHelper.findClass(messageDispatcherClass, loader);
            if (cls != null) {
                // Unlike the "i" hook, "c" and the "b" hook below filter by argument: only a call
                // whose first argument passes isDownloadPropertyModel is dropped, and a null or
                // empty argument list always proceeds.
                HookHelper.hookAllMethods(xi, cls, "c", chain -> {
                    if (PrefBridge.isHideDownloadBannerEnabled()) {
                        List<Object> args = chain.getArgs();
                        if (args != null && !args.isEmpty()) {
                            Object pm = args.get(0);
                            if (isDownloadPropertyModel(pm)) {
                                Log.i(TAG, "Blocked MessageDispatcher.c for download banner");
                                return null;
                            }
                        }
                    }
                    return chain.proceed();
                });

                HookHelper.hookAllMethods(xi, cls, "b", chain -> {
                    if (PrefBridge.isHideDownloadBannerEnabled()) {
                        List<Object> args = chain.getArgs();
                        if (args != null && !args.isEmpty()) {
                            Object pm = args.get(0);
                            if (isDownloadPropertyModel(pm)) {
                                Log.i(TAG, "Blocked MessageDispatcher.b for download banner");
                                return null;
                            }
                        }
                    }
                    return chain.proceed();
                });
                Log.i(TAG, "Hooked " + messageDispatcherClass + " for hide download banner");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook " + messageDispatcherClass + ": " + t.getMessage());
        }
    }

    /**
     * Decides only from the model's "b" field, which must be a Map; a missing field, a non-Map
     * value or any reflection error gives false, so the call is let through.
     */
    private static boolean isDownloadPropertyModel(Object pm) {
        if (pm == null) {
            return false;
        }
        try {
            Object bField = ReflectHelper.getObjectField(pm, "b");
            if (bField instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) bField;
                // containsValue compares with equals against a boxed Integer, so only an Integer
                // 16 matches; a Long or a String holding 16 does not.
                if (map.containsValue(16)) {
                    return true;
                }
                for (Object v : map.values()) {
                    if (v instanceof String) {
                        String sv = (String) v;
                        // The test is case-sensitive: "Download complete" matches, while
                        // "DOWNLOAD" does not.
                        if (sv.contains("下载") || sv.contains("download") || sv.contains("Download")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * While the hide-translate preference is on, calls to "showMessage" and "create" both return
     * null without running; otherwise both proceed unchanged.
     */
    private static void hookTranslateMessage(XposedInterface xi, ClassLoader loader) {
        try {
            Class<?> cls = ReflectHelper.findClass("org.chromium.components.translate.TranslateMessage", loader);
            if (cls != null) {
                HookHelper.hookAllMethods(xi, cls, "showMessage", chain -> {
                    if (PrefBridge.isHideTranslateBannerEnabled()) {
                        Log.i(TAG, "Blocked showMessage on TranslateMessage");
                        return null;
                    }
                    return chain.proceed();
                });
                HookHelper.hookAllMethods(xi, cls, "create", chain -> {
                    if (PrefBridge.isHideTranslateBannerEnabled()) {
                        Log.i(TAG, "Blocked create on TranslateMessage");
                        return null;
                    }
                    return chain.proceed();
                });
                Log.i(TAG, "Hooked TranslateMessage successfully");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook TranslateMessage: " + t.getMessage());
        }
    }

    // ===================== 下载完成 Toast 辅助提示 =====================

    private static void hookDownloadBannerToast(XposedInterface xi, ClassLoader loader) {
        // Hook 下载消息类的 d 方法
        String downloadMessageClass = ChromeVersionHelper.getDownloadMessageClass(loader);
        try {
            Class<?> cls = ReflectHelper.findClass(downloadMessageClass, loader);
            if (cls != null) {
                HookHelper.hookAllMethods(xi, cls, "d", chain -> {
                    List<Object> args = chain.getArgs();
                    if (args != null && !args.isEmpty()) {
                        Object pm = args.get(0);
                        if (pm != null) {
                            try {
                                // Each field is cast straight to String; a field of another type
                                // throws into the empty catch, so no toast appears, but the
                                // original "d" still proceeds below.
                                if (ReflectHelper.getIntField(pm, "q0") == 2) { // 状态 2 = 下载完成
                                    String filePath = (String) ReflectHelper.getObjectField(pm, "i0");
                                    String mimeType = (String) ReflectHelper.getObjectField(pm, "j0");
                                    String fileName = (String) ReflectHelper.getObjectField(pm, "T");
                                    showDownloadToast(fileName, filePath, mimeType, loader);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    return chain.proceed();
                });
                Log.i(TAG, "Hooked download toast on " + downloadMessageClass + ".d");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook download banner toast on " + downloadMessageClass + ": " + t.getMessage());
        }

        // Hook DownloadController 完成回调作为兜底
        try {
            // Second source for the same toast; if this and the "d" hook both fire for one file
            // name, the 2.5-second debounce in showDownloadToast drops the later call.
            Class<?> dcCls = ReflectHelper.findClass("org.chromium.chrome.browser.download.DownloadController", loader);
            if (dcCls != null) {
                HookHelper.hookAllMethods(xi, dcCls, "onDownloadCompleted", chain -> {
                    // The original runs first and its return value is passed back unchanged, even
                    // when reading the fields below fails.
                    Object ret = chain.proceed();
                    List<Object> args = chain.getArgs();
                    if (args != null && args.size() >= 2) {
                        Object downloadInfo = args.get(1);
                        if (downloadInfo != null) {
                            try {
                                String fileName = (String) ReflectHelper.getObjectField(downloadInfo, "e");
                                String mimeType = (String) ReflectHelper.getObjectField(downloadInfo, "c");
                                String filePath = (String) ReflectHelper.getObjectField(downloadInfo, "g");
                                showDownloadToast(fileName, filePath, mimeType, loader);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    return ret;
                });
                Log.i(TAG, "Hooked DownloadController.onDownloadCompleted for toast");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook DownloadController for toast: " + t.getMessage());
        }
    }

    public static void showDownloadToast(String fileName, String filePath, String mimeType, ClassLoader loader) {
        if (fileName == null || fileName.isEmpty()) {
            // With no name, the last path segment is used, e.g. "dir/app.apk" gives "app.apk";
            // with neither a name nor a path, a fixed placeholder label is shown.
            fileName = (filePath != null && !filePath.isEmpty()) ? new File(filePath).getName() : "下载文件";
        }

        // 校验是否为 APK 格式
        boolean isApk = DownloadEnhanceHooks.isApk(mimeType, fileName);

        // 根据设置判定是否放行 Toast
        boolean isAllDownloadToast = PrefBridge.isBannerAllToastEnabled();
        // The APK preference admits a toast only when isApk also holds, while the all-downloads
        // preference admits every file.
        boolean isApkOnlyToast = PrefBridge.isBannerApkToastEnabled() && isApk;
        if (!isAllDownloadToast && !isApkOnlyToast) {
            return;
        }

        // 2.5 秒防抖，避免同一文件重复提示
        long now = System.currentTimeMillis();
        // Example: "a.apk" toasted at t=1000 ms; a repeat at t=3000 is 2000 ms later and is
        // dropped, while one at t=3600 is 2600 ms later and shows. A different name always passes.
        if (fileName.equals(sLastToastFile) && (now - sLastToastTime) < 2500) {
            return;
        }
        // The record is updated before the context lookup, so a call that finds no context still
        // suppresses a repeat within the window.
        sLastToastFile = fileName;
        sLastToastTime = now;

        final String msg = "下载完成: " + fileName;
        Context context = DownloadEnhanceHooks.getAppContext(loader);
        if (context != null) {
            // Toast needs a Looper thread and hook callbacks can arrive on any thread, so the
            // toast is posted to the main looper; the log line records the post, not the actual
            // display.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Context actualCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                    Toast.makeText(actualCtx, msg, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
            });
            Log.i(TAG, "Toast displayed: " + msg);
        }
    }
}
