/*
 * Hosts a master on/off card above the settings list and keeps the master_enable flag, the switch,
 * a status badge and the fragment in agreement. The flag lives in the enhanced_chrome_preferences
 * file that SettingsFragment also uses. Every change goes through the switch listener, which
 * commits, calls ModuleUtils.fixPermissions, redraws the badge and forwards the state to the
 * fragment. onResume re-reads the flag, and fixPermissions is also called on create, resume and
 * pause.
 */
package com.github.valrenix.chrome.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.github.valrenix.chrome.R;
import com.github.valrenix.chrome.utils.ModuleUtils;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Main settings activity with the master switch card and the settings list.
 */
public class MainActivity extends AppCompatActivity {
    private SharedPreferences mPrefs;
    private ImageView mStatusBadge;
    private MaterialSwitch mMasterSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Seeds defaults from R.xml.settings into the same named file before anything reads it;
        // with readAgain false, later launches skip this step.
        PreferenceManager.setDefaultValues(this, "enhanced_chrome_preferences", Context.MODE_PRIVATE,
                R.xml.settings, false);
        mPrefs = getSharedPreferences("enhanced_chrome_preferences", Context.MODE_PRIVATE);

        // Fix the preferences file permissions
        ModuleUtils.fixPermissions(this);

        mStatusBadge = findViewById(R.id.iv_status_badge);
        mMasterSwitch = findViewById(R.id.switch_master);

        // Click anywhere on the card to toggle switch
        View masterSwitchCard = findViewById(R.id.card_master_switch);
        if (masterSwitchCard != null) {
            // Toggling from the card fires the same checked-change listener as tapping the switch,
            // so both paths save and update identically.
            masterSwitchCard.setOnClickListener(v -> mMasterSwitch.toggle());
        }

        // Sync UI state and Status Badge on activity initialization
        boolean isEnabled = mPrefs.getBoolean("master_enable", true);
        // The switch is set before its listener is attached, so this initial sync neither writes
        // the flag back nor notifies the fragment.
        mMasterSwitch.setChecked(isEnabled);
        updateMasterBadge(isEnabled);

        // Update switch states dynamically when toggled (independent of fragment existence)
        mMasterSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
            // commit, unlike apply, writes synchronously, so the value is on disk before
            // fixPermissions runs on the next line.
            mPrefs.edit().putBoolean("master_enable", checked).commit();
            ModuleUtils.fixPermissions(this);
            updateMasterBadge(checked);
            notifySettingsFragment(checked);
        });

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, SettingsFragment.newInstance())
                    .commit();
        }
    }

    /**
     * Enabled shows a check on green and disabled a cross on amber, and the color filter tints the
     * icon to the matching foreground color.
     */
    private void updateMasterBadge(boolean isEnabled) {
        if (mStatusBadge == null) return;
        if (isEnabled) {
            mStatusBadge.setBackgroundResource(R.drawable.bg_m3_badge_green);
            mStatusBadge.setImageResource(R.drawable.ic_done);
            mStatusBadge.setColorFilter(ContextCompat.getColor(this, R.color.m3_badge_green_fg));
        } else {
            mStatusBadge.setBackgroundResource(R.drawable.bg_m3_badge_amber);
            mStatusBadge.setImageResource(R.drawable.ic_close);
            mStatusBadge.setColorFilter(ContextCompat.getColor(this, R.color.m3_badge_amber_fg));
        }
    }

    private void notifySettingsFragment(boolean isEnabled) {
        try {
            // When no fragment is in content_frame, nothing is forwarded and the fragment reads
            // the flag itself in onViewCreated and onResume. Any exception here is dropped so the
            // toggle still completes.
            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.setMasterEnabled(isEnabled);
            }
        } catch (Throwable t) {
            // Ignore any illegal state or binding issues
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ModuleUtils.fixPermissions(this);

        // Synchronize states back to UI in case settings changed elsewhere
        if (mMasterSwitch != null && mPrefs != null) {
            boolean isEnabled = mPrefs.getBoolean("master_enable", true);
            // If the stored flag differs from the switch, setChecked fires the listener above,
            // which commits and notifies again. If they are equal, no callback runs, and the badge
            // and fragment are refreshed by the next two lines.
            mMasterSwitch.setChecked(isEnabled);
            updateMasterBadge(isEnabled);
            notifySettingsFragment(isEnabled);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // fixPermissions also runs on pause, after any edits made while the screen was shown.
        ModuleUtils.fixPermissions(this);
    }
}
