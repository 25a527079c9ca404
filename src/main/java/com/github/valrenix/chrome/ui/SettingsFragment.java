/*
 * Shows the preference tree from R.xml.settings, stored in the enhanced_chrome_preferences file,
 * and draws its rows with M3ExpressivePreferenceAdapter. After inflation every switch gets this
 * fragment as its change listener. Each change is committed and followed by
 * ModuleUtils.fixPermissions, and the auto_open_ext switch also shows or hides the
 * AUTO_OPEN_SUB_KEYS rows. setMasterEnabled, called by MainActivity and by this fragment's
 * onViewCreated and onResume, enables or disables every leaf except the three about rows, which
 * onPreferenceClick answers.
 */
package com.github.valrenix.chrome.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.valrenix.chrome.R;
import com.github.valrenix.chrome.utils.ModuleUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Stays null if no context was available in onCreatePreferences, in which case the lifecycle
     * re-syncs below are skipped.
     */
    private SharedPreferences mPrefs;

    /**
     * Rows whose visibility follows the auto_open_ext switch; any key missing from the XML is
     * skipped.
     */
    private static final String[] AUTO_OPEN_SUB_KEYS = {
            "auto_open_pdf", "auto_open_archive", "auto_open_document",
            "auto_open_spreadsheet", "auto_open_presentation", "auto_open_text",
            "auto_open_image", "auto_open_video", "auto_open_audio", "auto_open_ebook"
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Every row of the screen is bound through the card-styling adapter instead of the default
        // PreferenceGroupAdapter.
        return new M3ExpressivePreferenceAdapter(preferenceScreen);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file name must be set before inflation so the inflated preferences read and persist
        // their values in the same file that MainActivity and the listeners here use.
        getPreferenceManager().setSharedPreferencesName("enhanced_chrome_preferences");
        setPreferencesFromResource(R.xml.settings, rootKey);

        Context context = getContext();
        if (context != null) {
            mPrefs = context.getSharedPreferences("enhanced_chrome_preferences", Context.MODE_PRIVATE);
        }

        // Only switches present in the freshly inflated tree get the change listener.
        bindPreferences(getPreferenceScreen());

        // Initial visual state for "auto_open_ext" sub-items
        SwitchPreferenceCompat autoOpenExtPref = findPreference("auto_open_ext");
        if (autoOpenExtPref != null) {
            // Initial visibility comes from the switch's persisted checked state, so the sub-items
            // are hidden whenever auto_open_ext is off.
            updateAutoOpenSubItemsVisibility(autoOpenExtPref.isChecked());
        }

        // Programmatically set Version string
        Preference versionPref = findPreference("about_version");
        if (versionPref != null) {
            versionPref.setSummary("0.8 (8)");
            // This row and the two link rows below get this fragment as click listener; they are
            // the same three keys that isAboutKey exempts from the master switch.
            versionPref.setOnPreferenceClickListener(this);
        }

        Preference githubPref = findPreference("about_github");
        if (githubPref != null) {
            githubPref.setOnPreferenceClickListener(this);
        }

        Preference coolapkPref = findPreference("about_coolapk");
        if (coolapkPref != null) {
            coolapkPref.setOnPreferenceClickListener(this);
        }
    }

    private void updateAutoOpenSubItemsVisibility(boolean parentChecked) {
        for (String key : AUTO_OPEN_SUB_KEYS) {
            Preference subPref = findPreference(key);
            if (subPref != null) {
                subPref.setVisible(parentChecked);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Synchronize parent toggle state and dynamic preference layout whenever the view is recreated
        if (mPrefs != null) {
            boolean isMaster = mPrefs.getBoolean("master_enable", true);
            setMasterEnabled(isMaster);

            boolean autoOpenExt = mPrefs.getBoolean("auto_open_ext", false);
            updateAutoOpenSubItemsVisibility(autoOpenExt);
        }
    }

    /**
     * Descends depth first into nested groups, and only SwitchPreferenceCompat leaves get the
     * change listener, which is why onPreferenceChange can treat newValue as a Boolean.
     */
    private void bindPreferences(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                bindPreferences((PreferenceGroup) p);
            } else if (p instanceof SwitchPreferenceCompat) {
                p.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Enables or disables all preferences in this fragment except the 'About' section.
     */
    public void setMasterEnabled(boolean isEnabled) {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen == null) return;
        applyMasterState(screen, isEnabled);
    }

    /**
     * Groups themselves are never disabled, only their leaves, so category headers keep their
     * state while every other leaf follows isEnabled. Leaves without a key are toggled too,
     * because isAboutKey returns false for null.
     */
    private void applyMasterState(PreferenceGroup group, boolean isEnabled) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                applyMasterState((PreferenceGroup) p, isEnabled);
            } else {
                String key = p.getKey();
                if (!isAboutKey(key)) {
                    p.setEnabled(isEnabled);
                }
            }
        }
    }

    private boolean isAboutKey(String key) {
        if (key == null) return false;
        return key.equals("about_version")
                || key.equals("about_github")
                || key.equals("about_coolapk");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Context context = getContext();
        if (context != null) {
            // Saved to disk first, so the file is made readable and Chrome told after the write.
            // The switch's own save that follows finds the value already there and writes nothing.
            preference.getSharedPreferences().edit()
                    .putBoolean(preference.getKey(), (Boolean) newValue).commit();
            ModuleUtils.fixPermissions(context);
            
            String key = preference.getKey();
            // Uses the new value rather than isChecked, because the switch has not yet updated its
            // checked state when this listener runs.
            if ("auto_open_ext".equals(key) && newValue instanceof Boolean) {
                updateAutoOpenSubItemsVisibility((Boolean) newValue);
            }
        }
        // Returning true lets the switch accept the value; if no context was available, nothing
        // was written here and the switch's own persistence still runs.
        return true;
    }

    /**
     * Handled keys return true, and any other key returns false so the preference's default click
     * handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Context context = requireContext();

        if ("about_github".equals(key)) {
            // startActivity throws when no app can handle the link; that failure is dropped and
            // the click is still reported as handled.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.example/dev"));
                startActivity(intent);
            } catch (Throwable t) {
                // Ignore
            }
            return true;
        }

        if ("about_coolapk".equals(key)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.example/u/dev"));
                startActivity(intent);
            } catch (Throwable t) {
                // Ignore
            }
            return true;
        }

        if ("about_version".equals(key)) {
            // The dialog message is formatted with the version string as its argument, and the
            // positive button has no listener, so it only dismisses.
            new MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.about_dialog_message, "0.8"))
                    .setPositiveButton("确定", null)
                    .show();
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        // fixPermissions runs on each resume, and the master state is reapplied from the file in
        // case it changed while the fragment was not shown.
        super.onResume();
        Context context = getContext();
        if (context != null) {
            ModuleUtils.fixPermissions(context);
        }
        
        // Re-sync visual states whenever view is visible
        if (mPrefs != null) {
            boolean isMaster = mPrefs.getBoolean("master_enable", true);
            setMasterEnabled(isMaster);
        }
    }
}
