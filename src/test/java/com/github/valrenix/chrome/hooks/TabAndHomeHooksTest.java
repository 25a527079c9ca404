package com.github.valrenix.chrome.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.data.PrefConst;
import com.github.valrenix.chrome.standin.StandInFramework;

import org.chromium.chrome.browser.ChromeTabbedActivity;
import org.chromium.chrome.browser.tab.Tab;
import org.chromium.chrome.browser.tabmodel.TabModelJniBridge;
import org.chromium.url.GURL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabAndHomeHooksTest {
    private static final String NTP = TabAndHomeHooks.NTP_URL;
    private final ClassLoader chrome = getClass().getClassLoader();
    private final StandInFramework framework = new StandInFramework();

    @Before
    public void settings() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(PrefBridge.class, "sCache").clear();
        ReflectionHelpers.setStaticField(PrefBridge.class, "sLastProviderCheck", 0L);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PrefConst.KEY_CLEAN_START, true).commit();
        PrefBridge.init(context);
        TabAndHomeHooks.hook(framework, chrome);
    }

    /**
     * n6c is in the unnamed package, which cannot be imported from here, so it is reached by
     * reflection. d() returns its single instance, and c holds the homepage, with null meaning
     * none.
     */
    private static void setHomepage(String url) throws Exception {
        Class<?> homepageManager = Class.forName("n6c");
        homepageManager.getField("c").set(homepageManager.getMethod("d").invoke(null), url);
    }

    private static TabModelJniBridge tabs(String... urls) {
        TabModelJniBridge tabs = new TabModelJniBridge();
        for (String url : urls) tabs.openNewTab(null, new GURL(url));
        return tabs;
    }

    /**
     * Starts Chrome's activity on these tabs and returns the tabs left once the cleanup is due.
     */
    private List<Tab> coldStart(Intent intent, TabModelJniBridge tabs) throws Throwable {
        // Only create() runs on the controller. Start is driven by framework.call below rather
        // than by the controller's start().
        ChromeTabbedActivity activity = Robolectric.buildActivity(ChromeTabbedActivity.class, intent).create().get();
        // The activity's field a gets a p5r built from the tabs under test plus an empty second
        // model.
        activity.a = Class.forName("p5r").getConstructor(TabModelJniBridge.class, TabModelJniBridge.class)
                .newInstance(tabs, new TabModelJniBridge());
        framework.call(Activity.class, "onStart", activity);
        // Three seconds on the main looper let any delayed cleanup run before the remaining tabs
        // are collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<Tab> left = new ArrayList<>();
        for (int i = 0; i < tabs.getCount(); i++) left.add(tabs.getTabAt(i));
        return left;
    }

    @Test
    public void newTabAndChromePagesAreRecognised() {
        assertTrue(TabAndHomeHooks.isNtpOrChromeUrl("chrome://history/"));
        assertTrue(TabAndHomeHooks.isNtpOrChromeUrl(NTP));
        // A site path of /newtab also counts, not only Chrome's own pages.
        assertTrue(TabAndHomeHooks.isNtpOrChromeUrl("https://example.org/newtab"));
        assertFalse(TabAndHomeHooks.isNtpOrChromeUrl("https://example.org/"));
        assertFalse(TabAndHomeHooks.isNtpOrChromeUrl(null));
    }

    @Test
    public void homeUrlFallsBackToTheNewTabPage() throws Exception {
        setHomepage("https://home.example/");
        assertEquals("https://home.example/", TabAndHomeHooks.resolveHomeUrl(chrome));
        // A homepage without a scheme is not used; like null, it falls back to the new tab page.
        setHomepage("home.example");
        assertEquals(NTP, TabAndHomeHooks.resolveHomeUrl(chrome));
        setHomepage(null);
        assertEquals(NTP, TabAndHomeHooks.resolveHomeUrl(chrome));
    }

    @Test
    public void coldStartKeepsAHomeOrNewTabPageElseTheLastTab() throws Throwable {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        setHomepage("https://home.example/");
        TabModelJniBridge tabs = tabs("https://a.example/", "https://home.example/", "https://c.example/");
        Tab home = tabs.getTabAt(1);
        // On a launcher start, every tab except the one showing the homepage is closed.
        assertEquals(List.of(home), coldStart(launcher, tabs));

        tabs = tabs("https://a.example/", NTP, "https://c.example/");
        Tab newTabPage = tabs.getTabAt(1);
        // When no tab shows the homepage, the new tab page tab is kept.
        assertEquals(List.of(newTabPage), coldStart(launcher, tabs));

        setHomepage(null);
        tabs = tabs("https://a.example/", "https://b.example/");
        Tab last = tabs.getTabAt(1);
        // With neither a homepage tab nor a new tab page tab, only the last tab survives, and the
        // next line shows its page was left as it was.
        assertEquals(List.of(last), coldStart(launcher, tabs));
        assertEquals("https://b.example/", last.getUrl().k());

        Intent openPage = new Intent(Intent.ACTION_MAIN, Uri.parse("https://page.example/"));
        // A launch that carries a URL, or a VIEW intent, leaves both tabs open.
        assertEquals(2, coldStart(openPage, tabs("https://a.example/", "https://b.example/")).size());
        assertEquals(2, coldStart(new Intent(Intent.ACTION_VIEW), tabs("https://a.example/", "https://b.example/")).size());
    }
}
