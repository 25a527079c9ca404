/*
 * Installs Xposed hooks into Chrome that, under PrefBridge switches, force a clean start and send
 * new-tab-page loads to the configured homepage. The TabModelJniBridge hooks record every tab
 * model they see in a weak list guarded by sModelLock, which the cold-start cleanup falls back on
 * when it can't reach the model through the activity. When ChromeTabbedActivity is started from
 * the launcher, its onStart hook schedules a delayed cleanup on the main looper. That cleanup
 * keeps one tab at the home URL, closes the rest, and may call native removal of closed-tab data.
 * The home URL comes from the homepage class that ChromeVersionHelper names, and NTP_URL is
 * returned whenever no usable URL is found.
 */
package com.github.valrenix.chrome.hooks;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.utils.HookHelper;
import com.github.valrenix.chrome.utils.ReflectHelper;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class TabAndHomeHooks {

    private static final String TAG = "EnhancedChrome-Tab";

    /**
     * resolveHomeUrl returns this as its fallback, and isNtpUrl tests for it as a prefix, so a
     * home URL equal to it never triggers a redirect.
     */
    public static final String NTP_URL = "chrome-native://newtab/";

    private static final String CLS_CHROME_TABBED_ACTIVITY =
            "org.chromium.chrome.browser.ChromeTabbedActivity";

    private static final String CLS_TAB_MODEL_JNI_BRIDGE =
            "org.chromium.chrome.browser.tabmodel.TabModelJniBridge";

    /**
     * Weak references let Chrome's discarded models be collected; entries are deduplicated by
     * identity in rememberModel and pruned of cleared references in getAliveModels, both under
     * sModelLock.
     */
    private static final List<WeakReference<Object>> sTabModels = new ArrayList<>();

    private static final Object sModelLock = new Object();

    /**
     * Weak-keyed set of activity instances whose first onStart has already been checked, so
     * cleanup is scheduled at most once per instance and destroyed activities drop out.
     */
    private static final Set<Activity> sColdHandled =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Field on the activity that last held a tab-selector instance, cached by the scan in
     * findRegularTabModel and tried first on later lookups.
     */
    private static Field sSelectorField = null;

    /**
     * hookTabModelMemory and hookOpenNewTab both attach to TabModelJniBridge.openNewTab, so that
     * method passes through both the model-recording callback and the redirect callback.
     */
    public static void hook(XposedInterface xi, ClassLoader cl) {
        hookCommandLine(xi, cl);
        hookTabModelMemory(xi, cl);
        hookChromeTabbedActivity(xi, cl);
        hookTabCreator(xi, cl);
        hookOpenNewTab(xi, cl);
    }

    private static void hookCommandLine(XposedInterface xi, ClassLoader cl) {
        try {
            Class<?> commandLine = ReflectHelper.findClass("org.chromium.base.CommandLine", cl);
            if (commandLine != null) {
                // With clean start on and the first argument exactly "no-restore-state", the call
                // returns true without running the original; any other argument, or the pref off,
                // proceeds unchanged. The pref is read on every call rather than once at hook
                // time.
                HookHelper.hookAllMethods(xi, commandLine, "c", chain -> {
                    if (PrefBridge.isCleanStartEnabled()) {
                        List<?> args = chain.getArgs();
                        if (args != null && !args.isEmpty()) {
                            Object arg0 = args.get(0);
                            if ("no-restore-state".equals(arg0)) {
                                return true;
                            }
                        }
                    }
                    return chain.proceed();
                });
                Log.i(TAG, "Hooked org.chromium.base.CommandLine.c (no-restore-state)");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook CommandLine.c: " + t.getMessage());
        }

        // Minified CommandLine implementations in obfuscated Chrome builds
        String[] obfCommandLineClasses = {"gw0", "nw0", "oo4"};
        // Each alternate class name gets the same callback; a name that doesn't resolve is
        // skipped, and a failure on one name is swallowed so the remaining names are still tried.
        for (String obf : obfCommandLineClasses) {
            try {
                Class<?> cls = ReflectHelper.findClass(obf, cl);
                if (cls == null) continue;
                HookHelper.hookAllMethods(xi, cls, "c", chain -> {
                    if (PrefBridge.isCleanStartEnabled()) {
                        List<?> args = chain.getArgs();
                        if (args != null && !args.isEmpty()) {
                            Object arg0 = args.get(0);
                            if ("no-restore-state".equals(arg0)) {
                                return true;
                            }
                        }
                    }
                    return chain.proceed();
                });
            } catch (Throwable ignored) {
            }
        }
    }

    private static void hookTabModelMemory(XposedInterface xi, ClassLoader cl) {
        try {
            Class<?> bridgeClass = ReflectHelper.findClass(CLS_TAB_MODEL_JNI_BRIDGE, cl);
            if (bridgeClass != null) {
                for (Method m : bridgeClass.getDeclaredMethods()) {
                    String name = m.getName();
                    // Matching by name over declared methods hooks every overload of getCount and
                    // openNewTab, so any bridge instance that is queried or opens a tab is
                    // recorded.
                    if ("getCount".equals(name) || "openNewTab".equals(name)) {
                        HookHelper.hookMethod(xi, m, chain -> {
                            rememberModel(chain.getThisObject());
                            return chain.proceed();
                        });
                    }
                }
                Log.i(TAG, "Hooked TabModelJniBridge for memory tracking");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook TabModelJniBridge for memory tracking: " + t.getMessage());
        }
    }

    private static void hookChromeTabbedActivity(XposedInterface xi, ClassLoader cl) {
        try {
            Class<?> activityClass = ReflectHelper.findClass(CLS_CHROME_TABBED_ACTIVITY, cl);
            if (activityClass != null) {
                Method onStart = ReflectHelper.findMethod(activityClass, "onStart");
                if (onStart != null) {
                    HookHelper.hookMethod(xi, onStart, chain -> {
                        // The original onStart runs first, so the activity is fully started before
                        // any check, and the returned result is passed back unchanged on every
                        // path.
                        Object result = chain.proceed();
                        try {
                            Activity activity = (Activity) chain.getThisObject();
                            if (activity == null || activity.isFinishing()) {
                                return result;
                            }

                            if (!PrefBridge.isCleanStartEnabled()) {
                                return result;
                            }

                            // add returns false for an instance already seen. It runs before the
                            // intent checks, so an instance whose first start was not a launcher
                            // start is never checked again.
                            if (!sColdHandled.add(activity)) {
                                return result;
                            }

                            Intent intent = activity.getIntent();
                            String action = intent != null ? intent.getAction() : null;
                            // Only a plain launcher start counts: ACTION_MAIN with no data URI. A
                            // VIEW intent, or MAIN carrying a URI, leaves the restored tabs alone.
                            // Because the action matched, intent is non-null on the next line.
                            if (!Intent.ACTION_MAIN.equals(action)) {
                                return result;
                            }

                            if (intent.getData() != null) {
                                return result;
                            }

                            // The cleanup starts two seconds later with retry 0, giving Chrome
                            // time to build its tab model before findRegularTabModel looks for it.
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> executeColdStartCleanup(activity, 0),
                                    2000);
                            Log.i(TAG, "Cold start detected, scheduled cleanup in 2s");
                        } catch (Throwable t) {
                            Log.e(TAG, "onStart hook error: " + t.getMessage());
                        }
                        return result;
                    });
                    Log.i(TAG, "Hooked ChromeTabbedActivity.onStart");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook ChromeTabbedActivity.onStart: " + t.getMessage());
        }
    }

    private static void hookTabCreator(XposedInterface xi, ClassLoader cl) {
        String className = ChromeVersionHelper.getTabCreatorClass(cl);
        try {
            Class<?> tabCreatorClass = ReflectHelper.findClass(className, cl);
            if (tabCreatorClass != null) {
                int version = ChromeVersionHelper.detectVersion(cl);
                // The hooked method name depends on the detected version: "l" when it is
                // VERSION_145 and "m" for anything else.
                String methodName = (version == ChromeVersionHelper.VERSION_145) ? "l" : "m";

                HookHelper.hookAllMethods(xi, tabCreatorClass, methodName, chain -> {
                    if (!PrefBridge.isNewTabHomeEnabled()) {
                        return chain.proceed();
                    }

                    try {
                        List<?> args = chain.getArgs();
                        if (args != null && !args.isEmpty()) {
                            Object loadParams = args.get(0);
                            if (loadParams != null) {
                                String url = null;
                                try {
                                    // The first argument's field "a" is read as the URL; if it is
                                    // not a String, or reading it fails, url stays null and the
                                    // call proceeds untouched.
                                    Object urlObj = ReflectHelper.getObjectField(loadParams, "a");
                                    if (urlObj instanceof String) {
                                        url = (String) urlObj;
                                    }
                                } catch (Throwable ignored) {
                                }
                                if (url != null && isNtpUrl(url)) {
                                    String home = resolveHomeUrl(cl);
                                    // The URL is rewritten only when the request is the new tab
                                    // page itself and home is a non-empty URL outside
                                    // chrome/newtab. When resolveHomeUrl falls back to NTP_URL,
                                    // nothing changes, so the NTP is never redirected to itself.
                                    if (home != null && !home.isEmpty() && !isNtpOrChromeUrl(home)) {
                                        // The params object is changed in place before proceed, so
                                        // the original method loads the home URL.
                                        ReflectHelper.setObjectField(loadParams, "a", home);
                                        Log.i(TAG, "Redirected TabCreator newtab -> home: " + home);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "TabCreator hook error: " + t.getMessage());
                    }
                    return chain.proceed();
                });
                Log.i(TAG, "Hooked TabCreator (" + className + "#" + methodName + ")");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook TabCreator (" + className + "): " + t.getMessage());
        }
    }

    private static void hookOpenNewTab(XposedInterface xi, ClassLoader cl) {
        try {
            Class<?> bridgeClass = ReflectHelper.findClass(CLS_TAB_MODEL_JNI_BRIDGE, cl);
            if (bridgeClass != null) {
                HookHelper.hookAllMethods(xi, bridgeClass, "openNewTab", chain -> {
                    if (!PrefBridge.isNewTabHomeEnabled()) {
                        return chain.proceed();
                    }

                    try {
                        List<?> args = chain.getArgs();
                        // The target GURL is the second argument, so calls with fewer than two
                        // arguments go straight to the original.
                        if (args != null && args.size() >= 2) {
                            Object gurlParam = args.get(1);
                            if (gurlParam != null) {
                                String gurlUrl = extractUrlFromGurl(gurlParam);
                                boolean isNtp = (gurlUrl != null && isNtpUrl(gurlUrl));

                                // No readable spec: fall back to checking the URL scheme
                                if (!isNtp && gurlUrl == null) {
                                    try {
                                        // With no readable URL, the scheme is compared instead:
                                        // any "chrome-native" or "chrome" page counts as NTP here,
                                        // which is broader than isNtpUrl.
                                        Object scheme = ReflectHelper.callMethod(gurlParam, "j");
                                        isNtp = "chrome-native".equals(scheme) || "chrome".equals(scheme);
                                    } catch (Throwable ignored) {
                                    }
                                }

                                if (isNtp) {
                                    String home = resolveHomeUrl(cl);
                                    if (home != null && !home.isEmpty() && !isNtpOrChromeUrl(home)) {
                                        // A fresh GURL is built from the home string via its
                                        // String constructor, then swapped into a copy of the
                                        // arguments at index 1, so the original list is left as it
                                        // was.
                                        Class<?> gurlClass = Class.forName("org.chromium.url.GURL", false, cl);
                                        Constructor<?> ctor = gurlClass.getConstructor(String.class);
                                        Object newGurl = ctor.newInstance(home);
                                        Object[] newArgs = args.toArray();
                                        newArgs[1] = newGurl;
                                        Log.i(TAG, "openNewTab redirected NTP -> home: " + home);
                                        return chain.proceed(newArgs);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Any reflection failure falls through to the unmodified call below, so a
                        // tab still opens.
                        Log.w(TAG, "openNewTab hook error: " + t.getMessage());
                    }
                    return chain.proceed();
                });
                Log.i(TAG, "Hooked TabModelJniBridge.openNewTab");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook TabModelJniBridge.openNewTab: " + t.getMessage());
        }
    }

    private static void executeColdStartCleanup(Activity activity, int retry) {
        // Checked again because the activity may have finished or been destroyed during the
        // two-second delay.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        try {
            ClassLoader cl = activity.getClassLoader();
            Object tabModel = findRegularTabModel(activity);

            if (tabModel == null) {
                // Retries run at two-second intervals while retry is 0, 1 or 2. With the first run
                // at 2s, attempts happen at about 2s, 4s, 6s and 8s after start, and none follow
                // the one with retry 3.
                if (retry < 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> executeColdStartCleanup(activity, retry + 1), 2000);
                }
                return;
            }

            int count = getTabCount(tabModel);
            if (count <= 0) {
                Log.i(TAG, "No tabs found, skipping cleanup");
                return;
            }

            String home = resolveHomeUrl(cl);
            // When home is a chrome or newtab URL, including the NTP_URL fallback, no tab needs
            // navigating; the else branch simply keeps the last tab.
            boolean shouldClose = !isNtpOrChromeUrl(home);

            if (shouldClose) {
                Object targetTab = null;
                // isTabAtUrl also accepts any chrome/newtab page, so the first such tab, or the
                // first tab at home, is kept. For tabs [a, home, b], index 1 is kept and b then a
                // are closed.
                for (int i = 0; i < count; i++) {
                    Object tab = getTabAt(tabModel, i);
                    if (tab != null && isTabAtUrl(tab, home)) {
                        targetTab = tab;
                        break;
                    }
                }

                // When no tab matches, the last tab is sent to home and kept, so one tab always
                // remains once a tab can be read.
                if (targetTab == null && count > 0) {
                    Object lastTab = getTabAt(tabModel, count - 1);
                    if (lastTab != null) {
                        navigateTabToUrl(lastTab, home, cl);
                        targetTab = lastTab;
                    }
                }

                if (targetTab != null && count > 1) {
                    closeOtherTabsSafely(tabModel, targetTab);
                }
            } else {
                if (count > 1) {
                    Object lastTab = getTabAt(tabModel, count - 1);
                    if (lastTab != null) {
                        closeOtherTabsSafely(tabModel, lastTab);
                    }
                }
            }

            // Closed-tab data is cleared only after the tabs have been closed, starting with retry
            // 0.
            if (PrefBridge.isClearTabsEnabled()) {
                clearClosedTabs(activity, cl, 0);
            }
            Log.i(TAG, "Cold start cleanup completed");
        } catch (Throwable t) {
            Log.e(TAG, "Cold start cleanup failed: " + t.getMessage());
        }
    }

    private static Object findRegularTabModel(Activity activity) {
        try {
            ClassLoader cl = activity.getClassLoader();
            String tabSelectorClassName = ChromeVersionHelper.getTabSelectorClass(cl);
            Class<?> tabSelectorClass = Class.forName(tabSelectorClassName, false, cl);

            // A cached field is re-checked with isInstance, because on another activity class it
            // may hold something else; any failure falls through to a full scan.
            if (sSelectorField != null) {
                try {
                    Object selector = sSelectorField.get(activity);
                    if (selector != null && tabSelectorClass.isInstance(selector)) {
                        // "k" is tried before "l", both with false; the first non-null result is
                        // used as the model.
                        Object model = ReflectHelper.callMethod(selector, "k", false);
                        if (model == null) model = ReflectHelper.callMethod(selector, "l", false);
                        if (model != null) return model;
                    }
                } catch (Throwable ignored) {
                }
            }

            // Scan the activity hierarchy for the tab model selector field
            Class<?> cls = activity.getClass();
            // Walks the instance fields of the concrete class and then each superclass, stopping
            // before Object. The first selector-typed value is cached even if both calls return
            // null, and the scan then continues to later fields.
            while (cls != null && cls != Object.class) {
                for (Field field : cls.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            Object selector = field.get(activity);
                            if (selector != null && tabSelectorClass.isInstance(selector)) {
                                sSelectorField = field;
                                Object model = ReflectHelper.callMethod(selector, "k", false);
                                if (model == null) model = ReflectHelper.callMethod(selector, "l", false);
                                if (model != null) return model;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable ignored) {
        }

        // Fallback to the models recorded by the bridge hooks, taken in recording order. A model
        // whose isIncognito call fails counts as regular, and null here makes the caller retry.
        List<Object> models = getAliveModels();
        for (Object model : models) {
            if (!isIncognitoModel(model)) {
                return model;
            }
        }
        return null;
    }

    public static String resolveHomeUrl(ClassLoader cl) {
        String homeManagerName = ChromeVersionHelper.getHomepageClass(cl);
        try {
            Class<?> homeManagerClass = Class.forName(homeManagerName, false, cl);
            // The static "d" call supplies the instance. A null result skips straight to the
            // NTP_URL fallback.
            Object homeManager = ReflectHelper.callStaticMethod(homeManagerClass, "d");
            if (homeManager != null) {
                try {
                    Object usesNtp = ReflectHelper.callMethod(homeManager, "g");
                    // Only a Boolean true selects the NTP. A failing call is ignored, and
                    // resolution goes on to the URL lookup.
                    if (usesNtp instanceof Boolean && (Boolean) usesNtp) {
                        Log.i(TAG, "Homepage is set to use NTP (g() = true)");
                        return NTP_URL;
                    }
                } catch (Throwable ignored) {
                }

                Object gurl = null;
                try {
                    // The two-boolean overload of "b" is tried first. Only if that throws is the
                    // one-boolean overload tried.
                    gurl = ReflectHelper.callMethod(homeManager, "b", false, false);
                } catch (Throwable e1) {
                    try {
                        gurl = ReflectHelper.callMethod(homeManager, "b", false);
                    } catch (Throwable ignored) {
                    }
                }

                if (gurl != null) {
                    String url = extractUrlFromGurl(gurl);
                    if (url != null && !url.isEmpty()) {
                        Log.i(TAG, "Resolved home URL from HomepageManager: " + url);
                        return url;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "resolveHomeUrl via HomepageManager error: " + t.getMessage());
        }

        // Every failure or empty result ends here, so the method never returns null or an empty
        // string.
        return NTP_URL;
    }

    private static String extractUrlFromGurl(Object gurl) {
        if (gurl == null) return null;
        try {
            // Three sources are tried in order: method "k", method "l", then field "a". Each is
            // accepted only if it is a non-empty String that passes isValidUrl; otherwise null is
            // returned.
            Object k = ReflectHelper.callMethod(gurl, "k");
            if (k instanceof String) {
                String url = (String) k;
                if (!url.isEmpty() && isValidUrl(url)) return url;
            }
        } catch (Throwable ignored) {
        }

        try {
            Object l = ReflectHelper.callMethod(gurl, "l");
            if (l instanceof String) {
                String url = (String) l;
                if (!url.isEmpty() && isValidUrl(url)) return url;
            }
        } catch (Throwable ignored) {
        }

        try {
            Object a = ReflectHelper.getObjectField(gurl, "a");
            if (a instanceof String) {
                String url = (String) a;
                if (!url.isEmpty() && isValidUrl(url)) return url;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private static boolean isValidUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        // indexOf(0) looks for a NUL character; any string containing one is rejected.
        if (url.indexOf(0) >= 0) return false;
        return url.contains("://") || url.startsWith("about:") || url.startsWith("data:");
    }

    public static boolean isNtpOrChromeUrl(String url) {
        if (url == null) return false;
        return url.startsWith("chrome://") || url.startsWith("chrome-native://") || url.contains("newtab");
    }

    /**
     * Only the new tab page itself; other chrome:// and chrome-native:// pages open as asked.
     */
    private static boolean isNtpUrl(String url) {
        return url.startsWith(NTP_URL) || url.startsWith("chrome://newtab/");
    }

    private static void navigateTabToUrl(Object tab, String url, ClassLoader cl) {
        try {
            Class<?> loadParamsClass = Class.forName("org.chromium.content_public.browser.LoadUrlParams", false, cl);
            // Built through LoadUrlParams' (String, int) constructor, with 0 passed as the int.
            Constructor<?> ctor = loadParamsClass.getConstructor(String.class, int.class);
            Object params = ctor.newInstance(url, 0);

            Method loadUrl = null;
            // The first public loadUrl that takes one parameter able to accept LoadUrlParams is
            // used. Without one, the tab's "l" method gets the params, and errors are only logged.
            for (Method m : tab.getClass().getMethods()) {
                if ("loadUrl".equals(m.getName()) && m.getParameterTypes().length == 1 &&
                        m.getParameterTypes()[0].isAssignableFrom(loadParamsClass)) {
                    loadUrl = m;
                    break;
                }
            }

            if (loadUrl != null) {
                loadUrl.invoke(tab, params);
                Log.i(TAG, "Navigated tab to: " + url);
            } else {
                ReflectHelper.callMethod(tab, "l", params);
                Log.i(TAG, "Navigated tab via fallback to: " + url);
            }
        } catch (Throwable t) {
            Log.w(TAG, "navigateTabToUrl error: " + t.getMessage());
        }
    }

    private static boolean isTabAtUrl(Object tab, String targetUrl) {
        try {
            Object tabUrl = ReflectHelper.callMethod(tab, "getUrl");
            if (tabUrl != null) {
                String url = extractUrlFromGurl(tabUrl);
                // Any chrome/newtab page also counts as a match, not just an exact match on
                // targetUrl.
                return url != null && (url.equals(targetUrl) || isNtpOrChromeUrl(url));
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void closeOtherTabsSafely(Object tabModel, Object keepTab) {
        try {
            int count = getTabCount(tabModel);
            if (count <= 1) return;

            // The first tab's runtime class is the sample type used to find a method that can take
            // a tab; with no first tab, nothing is closed.
            Object firstTab = getTabAt(tabModel, 0);
            Method closeTab = null;

            if (firstTab != null) {
                for (Method m : tabModel.getClass().getMethods()) {
                    if ("closeTab".equals(m.getName()) && m.getParameterTypes().length == 1) {
                        if (m.getParameterTypes()[0].isAssignableFrom(firstTab.getClass())) {
                            closeTab = m;
                            break;
                        }
                    }
                }

                // Fall back to any void method taking a single tab
                if (closeTab == null) {
                    // The fallback takes whichever public void one-argument method accepting a tab
                    // comes first in getMethods order, and Java does not fix that order.
                    for (Method m : tabModel.getClass().getMethods()) {
                        if (m.getReturnType().equals(void.class) && m.getParameterTypes().length == 1) {
                            if (m.getParameterTypes()[0].isAssignableFrom(firstTab.getClass())) {
                                closeTab = m;
                                break;
                            }
                        }
                    }
                }
            }

            if (closeTab != null) {
                // Walking backwards keeps the indices of unvisited tabs stable as tabs close. The
                // count is re-read each pass so the loop stops once one tab remains, and keepTab
                // is compared by identity.
                for (int i = count - 1; i >= 0; i--) {
                    if (getTabCount(tabModel) <= 1) break;
                    Object tab = getTabAt(tabModel, i);
                    if (tab != null && tab != keepTab) {
                        try {
                            // A failing close is skipped so the remaining tabs are still
                            // attempted.
                            closeTab.invoke(tabModel, tab);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "closeOtherTabsSafely error: " + t.getMessage());
        }
    }

    private static void clearClosedTabs(Activity activity, ClassLoader cl, int retry) {
        try {
            Class<?> profileManagerClass = Class.forName("org.chromium.chrome.browser.profiles.ProfileManager", false, cl);
            // The static "b" call supplies the profile; while it is null, the method retries up to
            // three times at one-second intervals.
            Object profile = profileManagerClass.getMethod("b").invoke(null);

            if (profile == null) {
                if (retry < 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> clearClosedTabs(activity, cl, retry + 1), 1000);
                }
                return;
            }

            // Native browsing-data removal entry point
            Class<?> nativesClass = Class.forName("J.N", false, cl);
            // The method is looked up by its exact parameter list: two ints followed by seven
            // Objects. A missing method or a failed call ends in the catch below, where it is only
            // logged and not retried.
            Method removeBrowsingData = nativesClass.getMethod("VIOOOOOOO",
                    int.class, int.class, Object.class, Object.class, Object.class,
                    Object.class, Object.class, Object.class, Object.class);

            removeBrowsingData.invoke(null, 0, 4, profile, null,
                    new int[]{8}, new String[0], new int[0], new String[0], new int[0]);
            Log.i(TAG, "Native clear closed tabs invoked successfully");
        } catch (Throwable t) {
            Log.w(TAG, "clearClosedTabs error: " + t.getMessage());
        }
    }

    private static void rememberModel(Object model) {
        if (model == null) return;
        synchronized (sModelLock) {
            for (WeakReference<Object> ref : sTabModels) {
                // Duplicates are found by identity with a linear scan. Cleared references stay in
                // the list until getAliveModels prunes them.
                if (ref.get() == model) return;
            }
            sTabModels.add(new WeakReference<>(model));
        }
    }

    private static List<Object> getAliveModels() {
        List<Object> alive = new ArrayList<>();
        synchronized (sModelLock) {
            // Entries whose referent is gone are removed while live models are copied out as
            // strong references. The returned list keeps recording order and is used outside the
            // lock.
            Iterator<WeakReference<Object>> it = sTabModels.iterator();
            while (it.hasNext()) {
                Object obj = it.next().get();
                if (obj == null) it.remove();
                else alive.add(obj);
            }
        }
        return alive;
    }

    private static int getTabCount(Object tabModel) {
        try {
            // Any failure yields 0, including a null or non-Integer result failing the cast, so
            // cleanup treats an unreadable model as empty and stops.
            return (int) ReflectHelper.callMethod(tabModel, "getCount");
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Object getTabAt(Object tabModel, int index) {
        try {
            // Returns null for any failure, such as an out-of-range index, and callers skip null
            // tabs.
            return ReflectHelper.callMethod(tabModel, "getTabAt", index);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isIncognitoModel(Object model) {
        try {
            // A failing call, or a null or non-Boolean result, yields false, so the model is
            // treated as a regular one.
            return (boolean) ReflectHelper.callMethod(model, "isIncognito");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
