/*
 * Checks each feature the way Chrome would hit it. startChrome saves the settings, loads the
 * module, announces Chrome and creates the Application through the framework, so the settings hook
 * runs. Each test then drives the classes it targets and asserts on tab models, returned objects,
 * toasts or started activities. PrefBridge's static cache and reload timestamp survive between
 * tests, so @Before resets them; without that, one test's settings would leak into the next.
 */
package com.github.valrenix.chrome;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.data.PrefConst;
import com.github.valrenix.chrome.standin.StandInFramework;
import com.github.valrenix.chrome.utils.ModuleUtils;

import io.github.libxposed.api.XposedModule;

import org.chromium.base.CommandLine;
import org.chromium.chrome.browser.ChromeTabbedActivity;
import org.chromium.chrome.browser.download.DownloadController;
import org.chromium.chrome.browser.download.DownloadInfo;
import org.chromium.chrome.browser.profiles.ProfileManager;
import org.chromium.chrome.browser.tab.Tab;
import org.chromium.chrome.browser.tabmodel.TabModelJniBridge;
import org.chromium.components.offline_items_collection.OfflineItem;
import org.chromium.components.translate.TranslateMessage;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.url.GURL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The module inside Chrome, loaded from java_init.list into the stand-in framework, with the
 * stand-in Chrome's classes; Chrome's calls go through the framework.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleInChromeTest {
    /**
     * Chrome's new-tab URL; the tests expect it kept as is when the feature is off and replaced by
     * the homepage when it is on.
     */
    private static final String NTP = "chrome-native://newtab/";

    private final Application moduleApp = RuntimeEnvironment.getApplication();
    /**
     * The test loader plays Chrome's loader, so the classes named by strings load from the test
     * classpath.
     */
    private final ClassLoader chrome = getClass().getClassLoader();
    private final StandInFramework framework = new StandInFramework();

    @Before
    public void forgetEarlierSettings() {
        // PrefBridge is process-wide; each test starts Chrome afresh.
        ReflectionHelpers.<Map<?, ?>>getStaticField(PrefBridge.class, "sCache").clear();
        // 0 makes the next provider reload run at once rather than wait out the 3 s window.
        ReflectionHelpers.setStaticField(PrefBridge.class, "sLastProviderCheck", 0L);
    }

    private SharedPreferences prefs() {
        return moduleApp.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the settings, loads the module into Chrome and creates Chrome's Application.
     */
    private void startChrome(Object... settings) throws Throwable {
        SharedPreferences.Editor editor = prefs().edit();
        // Arguments come as key/value pairs, for example (KEY_MASTER_ENABLE, true). An odd count
        // throws ArrayIndexOutOfBoundsException, and a non-Boolean value throws
        // ClassCastException.
        for (int i = 0; i < settings.length; i += 2) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
        editor.commit();
        // Same sequence as the example: load, announce Chrome, then create the Application so the
        // settings hook loads the pairs just committed.
        XposedModule module = framework.loadModule(chrome);
        framework.packageReady(module, PrefConst.CHROME_PACKAGE, chrome);
        Application chromeApp = Instrumentation.newApplication(Application.class, moduleApp.getBaseContext());
        framework.call(Instrumentation.class, "callApplicationOnCreate", new Instrumentation(), chromeApp);
    }

    /**
     * One of Chrome's obfuscated classes, made from the tab models that its constructor takes.
     */
    private Object chromeObject(String obfuscatedName, TabModelJniBridge... models) throws Exception {
        // The constructor is chosen by the number of models, all typed TabModelJniBridge. With no
        // models it is the no-argument constructor, as used for sa8.
        Class<?>[] types = new Class<?>[models.length];
        java.util.Arrays.fill(types, TabModelJniBridge.class);
        return Class.forName(obfuscatedName, true, chrome).getConstructor(types).newInstance((Object[]) models);
    }

    private static void setHomepage(String url) throws Exception {
        Class<?> homepageManager = Class.forName("n6c");
        // Sets public field c, on the object that n6c's static d returns, to url.
        homepageManager.getField("c").set(homepageManager.getMethod("d").invoke(null), url);
    }

    private Tab newTabFromCreator(TabModelJniBridge model) throws Throwable {
        Object tabCreator = chromeObject("tq4", model);
        // Calls tq4's m with the new-tab URL through the framework, so the hooks see it.
        return (Tab) framework.call(tabCreator.getClass(), "m", tabCreator, new LoadUrlParams(NTP, 0));
    }

    private static String url(TabModelJniBridge model, int index) {
        return model.getTabAt(index).getUrl().k();
    }

    /**
     * Polls the shadow up to 50 times, 50 ms apart (about 2.5 s), because the activity may be
     * started from another thread. Returns null if none appears.
     */
    private Intent awaitStartedActivity() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(moduleApp).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void loadsIntoChromeOnlyAndFollowsSettingsChanges() throws Throwable {
        // An unrelated package name must leave the hook count at 0.
        XposedModule module = framework.loadModule(chrome);
        framework.packageReady(module, "com.example.other", chrome);
        assertEquals(0, framework.hookCount());

        startChrome(PrefConst.KEY_HIDE_TRANSLATE_BANNER, false);
        assertFalse(PrefBridge.isHideTranslateBannerEnabled());

        prefs().edit().putBoolean(PrefConst.KEY_HIDE_TRANSLATE_BANNER, true).commit();
        // The settings app's announcement, seconds later.
        ReflectionHelpers.setStaticField(PrefBridge.class, "sLastProviderCheck", System.currentTimeMillis() - 3000);
        ModuleUtils.fixPermissions(moduleApp);
        // Idling the main looper lets the receiver registered by the settings hook run and reload
        // the value that was just committed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefBridge.isHideTranslateBannerEnabled());
    }

    @Test
    public void masterSwitchOffLeavesChromeAlone() throws Throwable {
        // With the master switch off, the per-feature switches that are on change nothing: the new
        // tab keeps its URL and the flag stays false.
        startChrome(PrefConst.KEY_MASTER_ENABLE, false, PrefConst.KEY_NEWTAB_HOME, true,
                PrefConst.KEY_CLEAN_START, true);
        setHomepage("https://home.example/");
        assertEquals(NTP, newTabFromCreator(new TabModelJniBridge()).getUrl().k());
        assertEquals(false, framework.call(CommandLine.class, "c", new CommandLine(), "no-restore-state"));
    }

    @Test
    public void cleanStartSkipsRestoreAndKeepsOneTabAfterLauncherColdStart() throws Throwable {
        startChrome(PrefConst.KEY_MASTER_ENABLE, true, PrefConst.KEY_CLEAN_START, true, PrefConst.KEY_CLEAR_TABS, true);
        assertEquals(true, framework.call(CommandLine.class, "c", new CommandLine(), "no-restore-state"));
        // Only "no-restore-state" is forced true; other flags keep their own answer.
        assertEquals(false, framework.call(CommandLine.class, "c", new CommandLine(), "other"));

        setHomepage("https://home.example/");
        TabModelJniBridge tabs = new TabModelJniBridge();
        for (String url : new String[]{"https://a.example/", "https://b.example/", "https://c.example/"}) {
            tabs.openNewTab(null, new GURL(url));
        }
        // MAIN without the launcher category; the trim still happens, as the assertions below
        // show.
        ChromeTabbedActivity activity = Robolectric.buildActivity(ChromeTabbedActivity.class,
                new Intent(Intent.ACTION_MAIN)).create().get();
        activity.a = chromeObject("p5r", tabs, new TabModelJniBridge());
        framework.call(Activity.class, "onStart", activity);

        // 1.9 s in, all three tabs remain; by 2.1 s only one is left, holding the homepage. The
        // recently closed list stays empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(3, tabs.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, tabs.getCount());
        assertEquals("https://home.example/", url(tabs, 0));
        assertTrue(ProfileManager.b().a.isEmpty());
    }

    @Test
    public void newTabOpensHomePage() throws Throwable {
        startChrome(PrefConst.KEY_MASTER_ENABLE, true, PrefConst.KEY_NEWTAB_HOME, true);
        setHomepage("https://home.example/");
        TabModelJniBridge tabs = new TabModelJniBridge();
        // Both new-tab paths, tq4's m and openNewTab with the new-tab URL, must end on the
        // homepage.
        assertEquals("https://home.example/", newTabFromCreator(tabs).getUrl().k());
        Tab opened = (Tab) framework.call(TabModelJniBridge.class, "openNewTab", tabs, null, new GURL(NTP));
        assertEquals("https://home.example/", opened.getUrl().k());
    }

    @Test
    public void hidesDownloadAndTranslateBanners() throws Throwable {
        startChrome(PrefConst.KEY_MASTER_ENABLE, true, PrefConst.KEY_HIDE_DOWNLOAD_BANNER, true,
                PrefConst.KEY_HIDE_TRANSLATE_BANNER, true);
        Object downloadMessage = chromeObject("sa8");
        // A download item passed to sa8's i must leave list a empty when the download banner is
        // hidden.
        framework.call(downloadMessage.getClass(), "i", downloadMessage, new OfflineItem("a.zip", "/d/a.zip", "application/zip", 1));
        assertTrue(((List<?>) downloadMessage.getClass().getField("a").get(downloadMessage)).isEmpty());

        // The translate banner is blocked twice: create returns null, and showMessage leaves the
        // message's a false.
        assertNull(framework.call(TranslateMessage.class, "create", null));
        TranslateMessage message = new TranslateMessage();
        framework.call(TranslateMessage.class, "showMessage", message);
        assertFalse(message.a);
    }

    @Test
    public void toastsFinishedDownloadOnceAndApksOnlyWhenAsked() throws Throwable {
        startChrome(PrefConst.KEY_MASTER_ENABLE, true, PrefConst.KEY_BANNER_ALL_TOAST, true,
                PrefConst.KEY_BANNER_APK_TOAST, true);
        Object downloadMessage = chromeObject("sa8");
        // The same notes.txt is reported twice, through sa8.d and DownloadController, yet exactly
        // one toast appears.
        framework.call(downloadMessage.getClass(), "d", downloadMessage, new OfflineItem("notes.txt", "/d/notes.txt", "text/plain", 2));
        framework.call(DownloadController.class, "onDownloadCompleted", null, null, new DownloadInfo("notes.txt", "/d/notes.txt", "text/plain"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("下载完成: notes.txt", ShadowToast.getTextOfLatestToast());

        prefs().edit().putBoolean(PrefConst.KEY_BANNER_ALL_TOAST, false).commit();
        // Re-initialising from the SharedPreferences makes the all-toast switch, now off, take
        // effect without a provider reload.
        PrefBridge.init(prefs());
        framework.call(DownloadController.class, "onDownloadCompleted", null, null, new DownloadInfo("movie.mp4", "/d/movie.mp4", "video/mp4"));
        // With all-toast off, movie.mp4 gets no toast while the APK still does. The APK's name is
        // empty, so the toast text names tool.apk from the path, and the count goes from 1 to 2.
        framework.call(DownloadController.class, "onDownloadCompleted", null, null,
                new DownloadInfo("", "/d/tool.apk", "application/vnd.android.package-archive"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("下载完成: tool.apk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensFinishedDownloadByTypeOnceAndInstallsApks() throws Throwable {
        startChrome(PrefConst.KEY_MASTER_ENABLE, true, PrefConst.KEY_AUTO_OPEN_EXT, true,
                PrefConst.KEY_AUTO_OPEN_PDF, true, PrefConst.KEY_AUTO_OPEN_IMAGE, false, PrefConst.KEY_AUTO_INSTALL_APK, true);
        Object downloadMessage = chromeObject("sa8");
        // book.pdf is reported twice, yet exactly one VIEW intent starts, with a content URI and
        // the PDF type; 500 ms later there is still no second one.
        framework.call(downloadMessage.getClass(), "d", downloadMessage, new OfflineItem("book.pdf", "/d/book.pdf", "application/pdf", 2));
        framework.call(DownloadController.class, "onDownloadCompleted", null, null, new DownloadInfo("book.pdf", "/d/book.pdf", "application/pdf"));
        Intent open = awaitStartedActivity();
        assertNotNull(open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("application/pdf", open.getType());
        Thread.sleep(500);
        assertNull(shadowOf(moduleApp).getNextStartedActivity());

        // Images are switched off, so cat.png starts nothing. The next start found is the install
        // for app.bin, whose type and path identify it although the name does not end in .apk.
        framework.call(DownloadController.class, "onDownloadCompleted", null, null, new DownloadInfo("cat.png", "/d/cat.png", "image/png"));
        framework.call(DownloadController.class, "onDownloadCompleted", null, null, new DownloadInfo("app.bin", "/d/app.bin", "application/vnd.android.package-archive"));
        Intent install = awaitStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/d/app.bin"));
        Thread.sleep(500);
        assertNull(shadowOf(moduleApp).getNextStartedActivity());
    }
}
