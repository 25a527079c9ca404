/*
 * Starts the settings app through the manifest's launcher intent and checks its screen: the master
 * card and status badge, and the card backgrounds of the preference rows. It also checks the
 * master switch's effect across a recreate, that a feature switch is saved before it is broadcast,
 * the auto-open sub-rows and the about rows. The 3000dp-tall screen lets the RecyclerView bind
 * every row, so a row's view can be fetched by its key. row looks up a key's adapter position, and
 * background reads a view's drawable resource id through its Robolectric shadow.
 */
package com.github.valrenix.chrome.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.github.valrenix.chrome.R;
import com.github.valrenix.chrome.data.PrefConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings app started as Android starts it: the manifest's launcher intent, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SettingsAppTest {
    /**
     * The ten sub-options that appear in the list only while auto_open_ext is on.
     */
    private static final List<String> SUB_KEYS = Arrays.asList("auto_open_pdf", "auto_open_archive",
            "auto_open_document", "auto_open_spreadsheet", "auto_open_presentation", "auto_open_text",
            "auto_open_image", "auto_open_video", "auto_open_audio", "auto_open_ebook");

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the resolved launcher intent rather than being named, so
        // the test follows whatever the manifest declares.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(androidx.preference.R.id.recycler_view);
    }

    private static PreferenceGroupAdapter adapter(Activity activity) {
        return (PreferenceGroupAdapter) list(activity).getAdapter();
    }

    private static View row(Activity activity, String key) {
        // A hidden or unknown key gives -1 here, and a row that was never bound gives a null view
        // holder, so callers need the row on screen.
        int position = adapter(activity).getPreferenceAdapterPosition(key);
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int background(View view) {
        // getCreatedFromResId returns the id the drawable was loaded from, which can be compared
        // with R.drawable values.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void launchShowsMasterCardAndSettingsListAsCards() throws Exception {
        Activity activity = launch().get();
        assertNotNull(activity.findViewById(R.id.switch_master));
        assertEquals(R.drawable.bg_m3_badge_green, background(activity.findViewById(R.id.iv_status_badge)));

        PreferenceGroupAdapter adapter = adapter(activity);
        // The list opens with a category header. Each group's first, middle and last rows get the
        // top, middle and bottom card backgrounds.
        assertTrue(adapter.getItem(0) instanceof PreferenceCategory);
        assertEquals(R.drawable.bg_m3_card_top, background(row(activity, "clean_start")));
        assertEquals(R.drawable.bg_m3_card_middle, background(row(activity, "clear_tabs")));
        assertEquals(R.drawable.bg_m3_card_bottom, background(row(activity, "newtab_home")));
        assertEquals(R.drawable.bg_m3_card_top, background(row(activity, "about_version")));
        assertEquals(R.drawable.bg_m3_card_bottom, background(row(activity, "about_coolapk")));
        assertEquals("0.8 (8)", ((TextView) row(activity, "about_version").findViewById(android.R.id.summary)).getText().toString());
    }

    @Test
    public void masterSwitchSavesSwapsBadgeAndDisablesRowsButAbout() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();

        // The master starts on, so one click turns it off, saves false and swaps the badge to
        // amber.
        activity.findViewById(R.id.switch_master).performClick();
        assertFalse(prefs().getBoolean(PrefConst.KEY_MASTER_ENABLE, true));
        assertEquals(R.drawable.bg_m3_badge_amber, background(activity.findViewById(R.id.iv_status_badge)));
        SettingsFragment fragment = (SettingsFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Feature rows, auto-open ones included, are disabled, while the about rows stay enabled.
        assertFalse(fragment.findPreference("clean_start").isEnabled());
        assertFalse(fragment.findPreference("auto_open_pdf").isEnabled());
        assertTrue(fragment.findPreference("about_version").isEnabled());
        assertTrue(fragment.findPreference("about_github").isEnabled());

        // The recreated activity has new views, so the amber badge and the disabled rows must come
        // from the saved value.
        controller.recreate();
        activity = controller.get();
        fragment = (SettingsFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(R.drawable.bg_m3_badge_amber, background(activity.findViewById(R.id.iv_status_badge)));
        assertFalse(fragment.findPreference("hide_download_banner").isEnabled());

        // Clicking the card itself, not just the switch, turns the master back on.
        activity.findViewById(R.id.card_master_switch).performClick();
        assertTrue(prefs().getBoolean(PrefConst.KEY_MASTER_ENABLE, false));
        assertEquals(R.drawable.bg_m3_badge_green, background(activity.findViewById(R.id.iv_status_badge)));
        assertTrue(fragment.findPreference("hide_download_banner").isEnabled());
    }

    @Test
    public void featureSwitchIsSavedAndAnnouncedToChrome() throws Exception {
        Activity activity = launch().get();
        // Broadcasts sent during launch are cleared so that index 0 below is the one caused by
        // this click.
        shadowOf(app).clearBroadcastIntents();
        // Chrome must be told only after the value is saved: count the announcements made by then.
        int[] sentBeforeSave = {-1};
        // The listener runs when the value is written and notes how many broadcasts had been sent
        // by then.
        SharedPreferences.OnSharedPreferenceChangeListener onSave = (sp, key) -> {
            if (PrefConst.KEY_HIDE_TRANSLATE_BANNER.equals(key)) sentBeforeSave[0] = shadowOf(app).getBroadcastIntents().size();
        };
        prefs().registerOnSharedPreferenceChangeListener(onSave);

        row(activity, "hide_translate_banner").performClick();
        prefs().unregisterOnSharedPreferenceChangeListener(onSave);

        assertFalse(prefs().getBoolean(PrefConst.KEY_HIDE_TRANSLATE_BANNER, true));
        // Zero means the announcement was sent only after the value was saved.
        assertEquals(0, sentBeforeSave[0]);
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PrefConst.ACTION_PREF_CHANGED, sent.getAction());
        // The announcement is addressed to Chrome's package only.
        assertEquals(PrefConst.CHROME_PACKAGE, sent.getPackage());
    }

    @Test
    public void autoOpenSubRowsFollowAutoOpenExt() throws Exception {
        Activity activity = launch().get();
        // At first, none of the sub-rows is in the adapter.
        for (String key : SUB_KEYS) assertEquals(-1, adapter(activity).getPreferenceAdapterPosition(key));

        row(activity, "auto_open_ext").performClick();
        // PreferenceGroupAdapter rebuilds its rows in a posted runnable, so the main looper is
        // drained before positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (String key : SUB_KEYS) assertTrue(key, adapter(activity).getPreferenceAdapterPosition(key) >= 0);

        // A second click hides the sub-rows again.
        row(activity, "auto_open_ext").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String key : SUB_KEYS) assertEquals(-1, adapter(activity).getPreferenceAdapterPosition(key));
    }

    @Test
    public void aboutRowsOpenDialogAndWebPages() throws Exception {
        Activity activity = launch().get();

        row(activity, "about_version").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog's message is the about string formatted with 0.8.
        assertEquals(app.getString(R.string.about_dialog_message, "0.8"), message);

        row(activity, "about_github").performClick();
        Intent github = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, github.getAction());
        // The GitHub row opens an http or https page through ACTION_VIEW.
        assertTrue(github.getData().getScheme().startsWith("http"));

        row(activity, "about_coolapk").performClick();
        Intent coolapk = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, coolapk.getAction());
        // The last about row also opens a page, at a different address from the GitHub one.
        assertFalse(github.getData().equals(coolapk.getData()));
    }
}
