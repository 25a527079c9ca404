/*
 * Exercises PrefBridge's static cache against real SharedPreferences and a registered provider.
 * @Before clears the cache, the last reload time and any SharedPreferences kept from an earlier
 * init, so each test starts with nothing loaded. The tests cover how text values are parsed, the
 * master switch and the auto-open gate, default values, and the 3 s reload throttle.
 */
package com.github.valrenix.chrome.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefBridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierSettings() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(PrefBridge.class, "sCache").clear();
        ReflectionHelpers.setStaticField(PrefBridge.class, "sLastProviderCheck", 0L);
        ReflectionHelpers.setStaticField(PrefBridge.class, "sSharedPreferences", null);
    }

    private SharedPreferences.Editor edit() {
        return context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE).edit();
    }

    /**
     * A provider that answers only query, with text rows, as PrefBridge's fallback reads it.
     */
    public static class TextRowsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            // Only a text that reads true in any case becomes true. "TRUE" does, while "1" and "3"
            // come back false even with a default of true.
            cursor.addRow(new Object[]{PrefConst.KEY_HIDE_DOWNLOAD_BANNER, "FALSE"});
            cursor.addRow(new Object[]{PrefConst.KEY_BANNER_ALL_TOAST, "TRUE"});
            cursor.addRow(new Object[]{PrefConst.KEY_NEWTAB_HOME, "1"});
            cursor.addRow(new Object[]{PrefConst.KEY_CLEAR_TABS, "3"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void textRowsParseOnlyTrueAsTrue() {
        Robolectric.setupContentProvider(TextRowsProvider.class, PrefConst.AUTHORITY);
        PrefBridge.init(context);
        assertFalse(PrefBridge.isHideDownloadBannerEnabled());
        assertTrue(PrefBridge.isBannerAllToastEnabled());
        assertFalse(PrefBridge.getBoolean(PrefConst.KEY_NEWTAB_HOME, true));
        assertFalse(PrefBridge.getBoolean(PrefConst.KEY_CLEAR_TABS, true));
    }

    @Test
    public void masterSwitchGatesEveryFeatureAndAutoOpenExtItsSubKeys() {
        // With the master switch off, every feature getter returns false although each feature key
        // is stored as true.
        SharedPreferences.Editor editor = edit().putBoolean(PrefConst.KEY_MASTER_ENABLE, false);
        for (String key : new String[]{PrefConst.KEY_CLEAN_START, PrefConst.KEY_NEWTAB_HOME, PrefConst.KEY_CLEAR_TABS,
                PrefConst.KEY_AUTO_INSTALL_APK, PrefConst.KEY_AUTO_OPEN_EXT, PrefConst.KEY_AUTO_OPEN_PDF,
                PrefConst.KEY_BANNER_APK_TOAST, PrefConst.KEY_BANNER_ALL_TOAST,
                PrefConst.KEY_HIDE_DOWNLOAD_BANNER, PrefConst.KEY_HIDE_TRANSLATE_BANNER}) {
            editor.putBoolean(key, true);
        }
        editor.commit();
        PrefBridge.init(context);
        assertFalse(PrefBridge.isCleanStartEnabled() || PrefBridge.isNewTabHomeEnabled() || PrefBridge.isClearTabsEnabled()
                || PrefBridge.isAutoInstallApkEnabled() || PrefBridge.isAutoOpenExtEnabled() || PrefBridge.isAutoOpenPdfEnabled()
                || PrefBridge.isBannerApkToastEnabled() || PrefBridge.isBannerAllToastEnabled()
                || PrefBridge.isHideDownloadBannerEnabled() || PrefBridge.isHideTranslateBannerEnabled());

        edit().putBoolean(PrefConst.KEY_MASTER_ENABLE, true).putBoolean(PrefConst.KEY_AUTO_OPEN_EXT, false).commit();
        // Resets the cache mid-test so the second init reads the new values.
        forgetEarlierSettings();
        PrefBridge.init(context);
        // The raw key stays true, but isAutoOpenPdfEnabled is false while auto-open-ext is off.
        assertTrue(PrefBridge.getBoolean(PrefConst.KEY_AUTO_OPEN_PDF, false));
        assertFalse(PrefBridge.isAutoOpenPdfEnabled());
    }

    @Test
    public void missingKeysGiveDefaultsUntilTheFileHasThem() {
        SharedPreferences sp = context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE);
        // Bound to an empty file: the master switch and clean start default to true, APK install
        // to false.
        PrefBridge.init(sp);
        assertTrue(PrefBridge.isMasterEnabled());
        assertTrue(PrefBridge.isCleanStartEnabled());
        assertFalse(PrefBridge.isAutoInstallApkEnabled());

        sp.edit().putBoolean(PrefConst.KEY_AUTO_INSTALL_APK, true).commit();
        // The commit shows up without another init, so these getters read the bound
        // SharedPreferences as it stands.
        assertTrue(PrefBridge.isAutoInstallApkEnabled());
    }

    @Test
    public void providerReloadWaitsThreeSecondsWhileTheCacheHoldsData() {
        edit().putBoolean(PrefConst.KEY_CLEAN_START, false).commit();
        PrefBridge.init(context);
        edit().putBoolean(PrefConst.KEY_CLEAN_START, true).commit();

        // Runs within 3 s of init while the cache holds data, so the reload is skipped and the old
        // false remains.
        PrefBridge.loadFromProvider(context);
        assertFalse(PrefBridge.isCleanStartEnabled());

        ReflectionHelpers.setStaticField(PrefBridge.class, "sLastProviderCheck", System.currentTimeMillis() - 3000);
        // With the timestamp 3 s back, the reload runs and picks up true.
        PrefBridge.loadFromProvider(context);
        assertTrue(PrefBridge.isCleanStartEnabled());

        edit().putBoolean(PrefConst.KEY_CLEAN_START, false).commit();
        // With an empty cache the reload runs even though the last one was just now.
        ReflectionHelpers.<Map<?, ?>>getStaticField(PrefBridge.class, "sCache").clear();
        PrefBridge.loadFromProvider(context);
        assertFalse(PrefBridge.isCleanStartEnabled());
    }
}
