/*
 * Constants shared by the module's settings code: the preferences file name, the provider
 * authority, package names and preference keys. The key strings name entries in SharedPreferences
 * and in the provider's rows alike, so changing a value leaves settings saved under the old name
 * unread. Defaults for each key are not kept here; PrefBridge passes them at each lookup.
 */
package com.github.valrenix.chrome.data;

public class PrefConst {
    public static final String ACTION_PREF_CHANGED = "com.github.valrenix.chrome.ACTION_PREF_CHANGED";
    /**
     * Must equal the authority inside ConfigProvider.CONTENT_URI, which repeats this string rather
     * than building on it.
     */
    public static final String AUTHORITY = "com.github.valrenix.chrome.config";
    /**
     * The package name of the app the module targets, kept apart from the module's own package on
     * the next line.
     */
    public static final String CHROME_PACKAGE = "com.android.chrome";
    public static final String MODULE_PACKAGE = "com.github.valrenix.chrome";

    public static final String COOLAPK_URL = "http://www.coolapk.com/u/example-user";
    public static final String GITHUB_URL = "https://github.com/example-user";

    /**
     * ConfigProvider opens this file with MODE_PRIVATE, so other processes reach its values only
     * through the provider.
     */
    public static final String PREF_NAME = "enhanced_chrome_preferences";

    /**
     * PrefBridge treats a missing value as true and ANDs it into every other flag, directly or
     * through auto_open_ext.
     */
    public static final String KEY_MASTER_ENABLE = "master_enable";
    public static final String KEY_CLEAN_START = "clean_start";
    public static final String KEY_NEWTAB_HOME = "newtab_home";
    public static final String KEY_CLEAR_TABS = "clear_tabs";
    public static final String KEY_BYPASS_DANGEROUS = "bypass_dangerous";
    public static final String KEY_BYPASS_INSECURE = "bypass_insecure";
    public static final String KEY_BYPASS_DUPLICATE = "bypass_duplicate";
    public static final String KEY_BYPASS_POLICY = "bypass_policy";
    public static final String KEY_BYPASS_LOCATION = "bypass_location";
    public static final String KEY_BYPASS_OPEN = "bypass_open";

    /**
     * This key and the next one default to false in PrefBridge.
     */
    public static final String KEY_AUTO_INSTALL_APK = "auto_install_apk";
    public static final String KEY_OVERWRITE_DUPLICATE = "overwrite_duplicate";

    /**
     * Parent switch for the ten per-type keys below; none of them takes effect while this key is
     * off.
     */
    public static final String KEY_AUTO_OPEN_EXT = "auto_open_ext";
    public static final String KEY_AUTO_OPEN_PDF = "auto_open_pdf";
    public static final String KEY_AUTO_OPEN_ARCHIVE = "auto_open_archive";
    public static final String KEY_AUTO_OPEN_DOCUMENT = "auto_open_document";
    public static final String KEY_AUTO_OPEN_SPREADSHEET = "auto_open_spreadsheet";
    public static final String KEY_AUTO_OPEN_PRESENTATION = "auto_open_presentation";
    public static final String KEY_AUTO_OPEN_TEXT = "auto_open_text";
    public static final String KEY_AUTO_OPEN_IMAGE = "auto_open_image";
    public static final String KEY_AUTO_OPEN_VIDEO = "auto_open_video";
    public static final String KEY_AUTO_OPEN_AUDIO = "auto_open_audio";
    public static final String KEY_AUTO_OPEN_EBOOK = "auto_open_ebook";

    /**
     * These keys and the two banner keys below default to true in PrefBridge.
     */
    public static final String KEY_BANNER_APK_TOAST = "banner_apk_toast";
    public static final String KEY_BANNER_ALL_TOAST = "banner_all_toast";

    public static final String KEY_HIDE_DOWNLOAD_BANNER = "hide_download_banner";
    public static final String KEY_HIDE_TRANSLATE_BANNER = "hide_translate_banner";

    public static final String KEY_ABOUT_VERSION = "about_version";
    public static final String KEY_ABOUT_APP = "about_app";
    public static final String KEY_ABOUT_GITHUB = "about_github";
    public static final String KEY_ABOUT_COOLAPK = "about_coolapk";
}
