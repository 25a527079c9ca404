/*
 * Checks under Robolectric that the banner hooks drop download messages from Chrome's message
 * dispatcher and that the download toast names the finished file. Setup resets PrefBridge and
 * turns on the two switches the hooks read. In the dispatcher test, messages go through
 * framework.call after the hooks are installed. In the toast test, the toast is read after the
 * main looper is drained.
 */
package com.github.valrenix.chrome.hooks;

import android.content.Context;
import android.os.Looper;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.data.PrefConst;
import com.github.valrenix.chrome.standin.StandInFramework;

import org.chromium.ui.modelutil.PropertyModel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerAndPromptHooksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ClassLoader chrome = getClass().getClassLoader();

    @Before
    public void settings() {
        // PrefBridge's cache and last provider check are static and outlive a test, so they are
        // cleared here; init below then reads the values just written.
        ReflectionHelpers.<Map<?, ?>>getStaticField(PrefBridge.class, "sCache").clear();
        ReflectionHelpers.setStaticField(PrefBridge.class, "sLastProviderCheck", 0L);
        context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PrefConst.KEY_HIDE_DOWNLOAD_BANNER, true).putBoolean(PrefConst.KEY_BANNER_ALL_TOAST, true).commit();
        PrefBridge.init(context);
    }

    private static PropertyModel message(String key, Object value) {
        PropertyModel model = new PropertyModel();
        model.b.put(key, value);
        return model;
    }

    @Test
    public void dispatcherDropsOnlyDownloadMessages() throws Throwable {
        StandInFramework framework = new StandInFramework();
        BannerAndPromptHooks.hook(framework, chrome);
        // bjg sits in the unnamed package, which Java code in a named package cannot import, so it
        // is loaded by name.
        Object dispatcher = Class.forName("bjg").getConstructor().newInstance();
        PropertyModel chinese = message("title", "文件下载完成");
        PropertyModel english = message("title", "Download complete");
        PropertyModel upperCase = message("title", "DOWNLOAD");
        PropertyModel otherType = message("type", 17);
        for (PropertyModel model : new PropertyModel[]{chinese, english, upperCase, otherType}) {
            framework.call(dispatcher.getClass(), "c", dispatcher, model);
        }
        // Only two of the four messages are expected to remain, in order. Both download titles are
        // dropped, while the all-caps title and the message with no title pass, so the match does
        // not fold case.
        assertEquals(List.of(upperCase, otherType), dispatcher.getClass().getField("a").get(dispatcher));
    }

    @Test
    public void toastNamesTheFileFromItsPathOrAsADownload() {
        BannerAndPromptHooks.showDownloadToast(null, "/sdcard/Download/song.mp3", null, chrome);
        // The main looper is drained so that a toast posted to the main thread has appeared before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载完成: song.mp3", ShadowToast.getTextOfLatestToast());

        // An empty name with no path falls back to the generic file label instead of a file name.
        BannerAndPromptHooks.showDownloadToast("", null, null, chrome);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载完成: 下载文件", ShadowToast.getTextOfLatestToast());
    }
}
