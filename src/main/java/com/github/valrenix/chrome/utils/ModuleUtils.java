package com.github.valrenix.chrome.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.github.valrenix.chrome.data.PrefConst;

import java.io.File;

public class ModuleUtils {

    private static final String TAG = "EnhancedChrome-Util";

    public static boolean isModuleActivated() {
        return false;
    }

    public static int getApiVersion() {
        return 0;
    }

    /**
     * The first block makes the data directory and shared_prefs traversable, and each current
     * prefs file readable, by all users. Subdirectories and files created later are not touched.
     * The broadcast still goes out if that block failed.
     */
    public static void fixPermissions(Context context) {
        if (context == null) return;
        try {
            File dataDir = new File(context.getApplicationInfo().dataDir);
            // Passing ownerOnly=false applies the bit to everyone. A directory needs the execute
            // bit as well before its entries can be reached.
            dataDir.setReadable(true, false);
            dataDir.setExecutable(true, false);
            File prefsDir = new File(dataDir, "shared_prefs");
            if (prefsDir.exists()) {
                prefsDir.setReadable(true, false);
                prefsDir.setExecutable(true, false);
                // Null on an I/O error or when the path is not a directory.
                File[] files = prefsDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.setReadable(true, false);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "fixPermissions error: " + t.getMessage());
        }

        // Notify the hooked browser that preferences changed
        try {
            Intent intent = new Intent(PrefConst.ACTION_PREF_CHANGED);
            // Limits delivery to receivers in that single package.
            intent.setPackage("com.android.chrome");
            context.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    public static void setLauncherIconVisible(Context context, boolean visible) {
        if (context == null) return;
        try {
            ComponentName componentName = new ComponentName(context,
                    "com.github.valrenix.chrome.ui.MainActivity");
            int state = visible
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // DONT_KILL_APP keeps this process alive while the component state changes.
            context.getPackageManager().setComponentEnabledSetting(
                    componentName, state, PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            Log.w(TAG, "setLauncherIconVisible error: " + t.getMessage());
        }
    }
}
