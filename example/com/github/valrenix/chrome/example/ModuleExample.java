/*
 * Runs the module end to end as a single Robolectric test and prints what each step produced
 * instead of asserting it. The settings go into SharedPreferences first. StandInFramework then
 * loads the module and announces Chrome's package, which installs the hooks. Chrome's Application
 * is created through the framework, so the hooked callApplicationOnCreate loads those settings.
 * Four scenarios follow: clean start, new tab, banners and finished downloads. Calls whose outcome
 * is printed go through framework.call, while setup such as opening the first tabs calls the
 * classes directly.
 */
package com.github.valrenix.chrome.example;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.data.PrefConst;
import com.github.valrenix.chrome.standin.StandInFramework;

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
import org.chromium.ui.modelutil.PropertyModel;
import org.chromium.url.GURL;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the hosts' part: loads the module as the framework does, announces Chrome's package,
 * creates Chrome's Application, then makes the calls that Chrome makes and prints what came of
 * each. Chrome and the framework are the stand-ins in stubs/. Run: mvn -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    /**
     * URL handed to the new-tab paths; the printed result shows what the hooks turned it into.
     */
    private static final String NTP = "chrome-native://newtab/";

    /**
     * Runs this class through JUnitCore so the Robolectric runner applies. It prints each
     * failure's stack trace and exits with 1 unless the test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ModuleExample.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Each run gets its own framework, so hookCount counts only the hooks this run installed.
     */
    private final StandInFramework framework = new StandInFramework();
    /**
     * The Robolectric application: its SharedPreferences hold the settings, and its shadow records
     * the activities that are started.
     */
    private final Application moduleApp = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Throwable {
        // The user's settings, as the settings app saves them.
        moduleApp.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PrefConst.KEY_AUTO_OPEN_EXT, true).putBoolean(PrefConst.KEY_AUTO_OPEN_PDF, true)
                .putBoolean(PrefConst.KEY_AUTO_INSTALL_APK, true).commit();

        // The test's own loader is handed over as Chrome's loader, so the classes named by strings
        // below resolve from the test classpath.
        ClassLoader chrome = getClass().getClassLoader();
        // packageReady must follow loadModule; only the Chrome package name makes the module
        // install its hooks.
        XposedModule module = framework.loadModule(chrome);
        framework.packageReady(module, PrefConst.CHROME_PACKAGE, chrome);
        System.out.println("Loaded " + module.getClass().getName() + " into " + PrefConst.CHROME_PACKAGE
                + ": " + framework.hookCount() + " hooks");

        // Chrome's Application is built on the module app's base context, so it sees the
        // preferences saved above. Creating it through the framework lets the
        // callApplicationOnCreate hook load them before the next print reads PrefBridge.
        Application chromeApp = Instrumentation.newApplication(Application.class, moduleApp.getBaseContext());
        framework.call(Instrumentation.class, "callApplicationOnCreate", new Instrumentation(), chromeApp);
        System.out.println("Settings from ConfigProvider: auto-open PDF " + PrefBridge.isAutoOpenPdfEnabled()
                + ", install APK " + PrefBridge.isAutoInstallApkEnabled());

        System.out.println("\n[Clean start]");
        // Prints the hooked answer of CommandLine.c for the flag.
        System.out.println("CommandLine.c(\"no-restore-state\") = "
                + framework.call(CommandLine.class, "c", new CommandLine(), "no-restore-state"));
        // Sets public field c, on the object returned by the static method d of n6c, to the URL
        // the later tab prints are compared with.
        Class.forName("n6c").getField("c").set(Class.forName("n6c").getMethod("d").invoke(null), "https://example.org/");
        // Three tabs opened directly, giving onStart a model with more than one tab.
        TabModelJniBridge tabs = new TabModelJniBridge();
        for (String url : new String[]{"https://a.example/", "https://b.example/", "https://c.example/"}) {
            tabs.openNewTab(null, new GURL(url));
        }
        System.out.println("Tabs before: " + urls(tabs));
        // A launcher intent (MAIN plus LAUNCHER); the test variant uses MAIN alone.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ChromeTabbedActivity activity = Robolectric.buildActivity(ChromeTabbedActivity.class, launcher).create().get();
        // Field a gets a p5r built from the tab model and a second, empty model.
        activity.a = Class.forName("p5r").getConstructor(TabModelJniBridge.class, TabModelJniBridge.class)
                .newInstance(tabs, new TabModelJniBridge());
        framework.call(android.app.Activity.class, "onStart", activity);
        // The tests show the tab count unchanged after 1.9 s and trimmed by 2.1 s, so 3 s lets
        // that delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Tabs after a launcher cold start: " + urls(tabs));
        System.out.println("Recently closed: " + ProfileManager.b().a);

        System.out.println("\n[New tab opens the home page]");
        // tq4 is built on the same model, and its m receives the new-tab URL with 0 as the second
        // LoadUrlParams argument.
        Object tabCreator = Class.forName("tq4").getConstructor(TabModelJniBridge.class).newInstance(tabs);
        Tab created = (Tab) framework.call(tabCreator.getClass(), "m", tabCreator, new LoadUrlParams(NTP, 0));
        System.out.println("TabCreator: " + NTP + " -> " + created.getUrl().k());
        Tab opened = (Tab) framework.call(TabModelJniBridge.class, "openNewTab", tabs, null, new GURL(NTP));
        System.out.println("TabModelJniBridge.openNewTab: " + NTP + " -> " + opened.getUrl().k());

        System.out.println("\n[Banners]");
        // The last OfflineItem argument is 1 here and 2 for the finished downloads below. An empty
        // list a on sa8 afterwards is reported as a suppressed banner.
        Object downloadMessage = Class.forName("sa8").getConstructor().newInstance();
        OfflineItem pdf = new OfflineItem("report.pdf", "/storage/emulated/0/Download/report.pdf", "application/pdf", 1);
        framework.call(downloadMessage.getClass(), "i", downloadMessage, pdf);
        System.out.println("Download banner: " + (((List<?>) downloadMessage.getClass().getField("a").get(downloadMessage)).isEmpty() ? "suppressed" : "shown"));
        Object dispatcher = Class.forName("bjg").getConstructor().newInstance();
        // One model has type 16 and the other only a title. Both pass through bjg's c, and the
        // print shows which of them reached its list a.
        PropertyModel downloadBanner = new PropertyModel();
        downloadBanner.b.put("type", 16);
        PropertyModel otherBanner = new PropertyModel();
        otherBanner.b.put("title", "Saved password");
        framework.call(dispatcher.getClass(), "c", dispatcher, downloadBanner);
        framework.call(dispatcher.getClass(), "c", dispatcher, otherBanner);
        System.out.println("Messages enqueued: download " + ((List<?>) dispatcher.getClass().getField("a").get(dispatcher)).contains(downloadBanner)
                + ", other " + ((List<?>) dispatcher.getClass().getField("a").get(dispatcher)).contains(otherBanner));
        // A null from the hooked TranslateMessage.create counts as a suppressed banner.
        Object translate = framework.call(TranslateMessage.class, "create", null);
        System.out.println("Translate banner: " + (translate == null ? "suppressed" : "shown"));

        System.out.println("\n[Finished downloads]");
        // q0 becomes 2 before sa8.d, and the same file is then reported to DownloadController. The
        // test for this pair expects one toast and one started activity, not two.
        pdf.q0 = 2;
        framework.call(downloadMessage.getClass(), "d", downloadMessage, pdf);
        framework.call(DownloadController.class, "onDownloadCompleted", null, null,
                new DownloadInfo(pdf.T, pdf.i0, pdf.j0));
        printToastsAndStarts("report.pdf, finished twice");
        framework.call(DownloadController.class, "onDownloadCompleted", null, null,
                new DownloadInfo("app.apk", "/storage/emulated/0/Download/app.apk", "application/vnd.android.package-archive"));
        printToastsAndStarts("app.apk");
    }

    /**
     * Sleeps 1 s because the results can arrive off the main thread, then idles the main looper so
     * posted toasts appear. The loop drains every recorded start, so each call prints only the
     * starts that are new.
     */
    private void printToastsAndStarts(String download) throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(download + ": toasts so far " + ShadowToast.shownToastCount() + ", latest \""
                + ShadowToast.getTextOfLatestToast() + "\"");
        for (Intent intent; (intent = shadowOf(moduleApp).getNextStartedActivity()) != null; ) {
            System.out.println(download + ": started " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
    }

    private static String urls(TabModelJniBridge model) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < model.getCount(); i++) sb.append(i == 0 ? "" : ", ").append(model.getTabAt(i).getUrl().k());
        return "[" + sb + "]";
    }
}
