/*
 * Keeps a process-wide cache of preference values and answers feature checks from it. The cache is
 * filled from a SharedPreferences handed to init(SharedPreferences), or from ConfigProvider
 * through loadFromProvider, and reload re-reads the stored handle. getBoolean looks in the cache,
 * then in the stored SharedPreferences, then returns the caller's default. Each feature flag is
 * ANDed with the master switch, and the per-type auto-open flags are also gated by auto_open_ext.
 * Entries are only added or overwritten, never removed, so a key deleted at the source keeps its
 * last cached value.
 */
package com.github.valrenix.chrome.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrefBridge {
    private static final String TAG = "EnhancedChrome-Pref";

    /**
     * ConcurrentHashMap rejects null keys and values, which is why every single put below checks
     * for null first.
     */
    private static final Map<String, Object> sCache = new ConcurrentHashMap<>();
    /**
     * Volatile so a handle set on one thread is seen by getBoolean and reload on others; it stays
     * null when only the provider path was used.
     */
    private static volatile SharedPreferences sSharedPreferences = null;
    /**
     * Time in milliseconds of the last provider attempt; the starting 0 makes the first call
     * always proceed.
     */
    private static volatile long sLastProviderCheck = 0;

    public static void init(SharedPreferences sp) {
        if (sp == null) return;
        // Stored before reading, so getBoolean and reload can still fall back to it even if getAll
        // fails below.
        sSharedPreferences = sp;

        try {
            Map<String, ?> all = sp.getAll();
            if (all != null && !all.isEmpty()) {
                // Merges into the cache: keys in the file overwrite cached ones, and other cached
                // keys stay.
                sCache.putAll(all);
            }
            Log.i(TAG, "PrefBridge init with SharedPreferences, cached items: " + sCache.size());
        } catch (Throwable t) {
            Log.w(TAG, "Failed to load preferences from SharedPreferences: " + t.getMessage());
        }
    }

    public static void init(Context context) {
        if (context == null) return;
        loadFromProvider(context);
    }

    public static void loadFromProvider(Context context) {
        if (context == null) return;

        // Skip reloading if the provider was queried recently and the cache already holds data
        long now = System.currentTimeMillis();
        // Example: a load at t=10000 sets the mark, a call at 12000 returns early, and one at
        // 13000 reloads because 3000 is not under 3000. An empty cache always retries, so a failed
        // attempt never blocks the next one.
        if (now - sLastProviderCheck < 3000 && !sCache.isEmpty()) {
            return;
        }
        // Set before the attempt, so a failed load also starts the three-second window.
        sLastProviderCheck = now;

        try {
            // This path keeps each value's type; a thrown exception is swallowed and leads to the
            // query fallback.
            Bundle extras = context.getContentResolver().call(
                ConfigProvider.CONTENT_URI,
                "get_preferences",
                null,
                null
            );

            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) {
                        sCache.put(key, value);
                    }
                }
                Log.i(TAG, "PrefBridge loaded from provider (call), cached items: " + sCache.size());
                // Returning here skips the query; only a null bundle or an exception reaches it.
                return;
            }
        } catch (Throwable ignored) {
        }

        // Fall back to querying the provider when call() is unavailable
        try {
            Cursor cursor = context.getContentResolver().query(
                ConfigProvider.CONTENT_URI,
                null, null, null, null
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    String valueStr = cursor.getString(1);
                    if (key != null && valueStr != null) {
                        // Only "true" and "false", in any case, become Booleans; "5" stays a
                        // string, and getBoolean later parses it as false.
                        if ("true".equalsIgnoreCase(valueStr)) {
                            sCache.put(key, Boolean.TRUE);
                        } else if ("false".equalsIgnoreCase(valueStr)) {
                            sCache.put(key, Boolean.FALSE);
                        } else {
                            sCache.put(key, valueStr);
                        }
                    }
                }
                cursor.close();
                Log.i(TAG, "PrefBridge loaded from provider (query), cached items: " + sCache.size());
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to load from provider: " + t.getMessage());
        }
    }

    public static void reload() {
        // Does nothing when only the provider path was used; such a cache is refreshed only by
        // loadFromProvider.
        if (sSharedPreferences != null) {
            try {
                Map<String, ?> all = sSharedPreferences.getAll();
                if (all != null && !all.isEmpty()) {
                    sCache.putAll(all);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object val = sCache.get(key);
        // A non-Boolean cached value is read by parseBoolean, e.g. "TRUE" gives true but an
        // Integer 1 becomes "1" and gives false.
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        if (val != null) {
            return Boolean.parseBoolean(val.toString());
        }

        if (sSharedPreferences != null) {
            try {
                // The contains check keeps the default out of the cache, so an absent key falls
                // through to the default on each call.
                if (sSharedPreferences.contains(key)) {
                    boolean fromSp = sSharedPreferences.getBoolean(key, defaultValue);
                    sCache.put(key, fromSp);
                    return fromSp;
                }
            } catch (Throwable ignored) {
            }
        }

        return defaultValue;
    }

    public static boolean isMasterEnabled() {
        // The master switch counts as on until a value is stored.
        return getBoolean(PrefConst.KEY_MASTER_ENABLE, true);
    }

    public static boolean isCleanStartEnabled() {
        // Short-circuit: when the master switch is off, the feature key is not read at all.
        return isMasterEnabled() && getBoolean(PrefConst.KEY_CLEAN_START, true);
    }

    public static boolean isNewTabHomeEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_NEWTAB_HOME, true);
    }

    public static boolean isClearTabsEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_CLEAR_TABS, true);
    }

    public static boolean isBypassDangerousEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_BYPASS_DANGEROUS, true);
    }

    public static boolean isBypassInsecureEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_BYPASS_INSECURE, true);
    }

    public static boolean isBypassDuplicateEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_BYPASS_DUPLICATE, true);
    }

    public static boolean isBypassPolicyEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_BYPASS_POLICY, true);
    }

    public static boolean isBypassLocationEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_BYPASS_LOCATION, true);
    }

    public static boolean isBypassOpenEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_BYPASS_OPEN, true);
    }

    public static boolean isAutoInstallApkEnabled() {
        // Unlike the bypass flags, this one and the next two are off when unset.
        return isMasterEnabled() && getBoolean(PrefConst.KEY_AUTO_INSTALL_APK, false);
    }

    public static boolean isOverwriteDuplicateEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_OVERWRITE_DUPLICATE, false);
    }

    public static boolean isAutoOpenExtEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_EXT, false);
    }

    public static boolean isAutoOpenPdfEnabled() {
        // This check and the other per-type checks below need all three to be set: the master
        // switch, auto_open_ext, and their own key. Each key is off when unset.
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_PDF, false);
    }

    public static boolean isAutoOpenArchiveEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_ARCHIVE, false);
    }

    public static boolean isAutoOpenDocumentEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_DOCUMENT, false);
    }

    public static boolean isAutoOpenSpreadsheetEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_SPREADSHEET, false);
    }

    public static boolean isAutoOpenPresentationEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_PRESENTATION, false);
    }

    public static boolean isAutoOpenTextEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_TEXT, false);
    }

    public static boolean isAutoOpenImageEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_IMAGE, false);
    }

    public static boolean isAutoOpenVideoEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_VIDEO, false);
    }

    public static boolean isAutoOpenAudioEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_AUDIO, false);
    }

    public static boolean isAutoOpenEbookEnabled() {
        return isAutoOpenExtEnabled() && getBoolean(PrefConst.KEY_AUTO_OPEN_EBOOK, false);
    }

    public static boolean isBannerApkToastEnabled() {
        // The banner and toast flags are on when unset, like the bypass flags.
        return isMasterEnabled() && getBoolean(PrefConst.KEY_BANNER_APK_TOAST, true);
    }

    public static boolean isBannerAllToastEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_BANNER_ALL_TOAST, true);
    }

    public static boolean isHideDownloadBannerEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_HIDE_DOWNLOAD_BANNER, true);
    }

    public static boolean isHideTranslateBannerEnabled() {
        return isMasterEnabled() && getBoolean(PrefConst.KEY_HIDE_TRANSLATE_BANNER, true);
    }
}
