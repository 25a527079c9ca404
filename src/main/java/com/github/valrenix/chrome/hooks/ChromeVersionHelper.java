/*
 * Decides which of three supported engine versions the host build is by checking which marker
 * classes its class loader can load, then maps that result to the class names and JNI index
 * numbers that the hooks use. The result is cached in a static field, so detection runs once per
 * process and every getter reuses it.
 */
package com.github.valrenix.chrome.hooks;

import android.util.Log;

public class ChromeVersionHelper {
    public static final String TAG = "EnhancedChrome-Ver";

    public static final int VERSION_UNKNOWN = 0;
    public static final int VERSION_145 = 145;
    public static final int VERSION_152 = 152;
    public static final int VERSION_153 = 153;

    /**
     * Holds VERSION_UNKNOWN only until the first detectVersion call, then always 153, 152 or 145;
     * it is read and written only under the class lock.
     */
    private static int sDetectedVersion = VERSION_UNKNOWN;

    /**
     * Probes the newest version first, and both classes of a pair must load: a loader with "sa8"
     * but no "bjg" falls through to the 152 check. Passing false to Class.forName loads a class
     * without running its static initialisers.
     */
    public static synchronized int detectVersion(ClassLoader classLoader) {
        if (sDetectedVersion != VERSION_UNKNOWN) return sDetectedVersion;

        // 按特征类名依次识别 153、152、145 版本
        try {
            Class.forName("sa8", false, classLoader);
            Class.forName("bjg", false, classLoader);
            sDetectedVersion = VERSION_153;
            Log.i(TAG, "Detected Chrome 153+ engine");
            return sDetectedVersion;
        } catch (Throwable ignored) {}

        try {
            Class.forName("ia8", false, classLoader);
            Class.forName("gig", false, classLoader);
            sDetectedVersion = VERSION_152;
            Log.i(TAG, "Detected Chrome 152 engine");
            return sDetectedVersion;
        } catch (Throwable ignored) {}

        try {
            Class.forName("l04", false, classLoader);
            sDetectedVersion = VERSION_145;
            Log.i(TAG, "Detected Chrome 145 engine");
            return sDetectedVersion;
        } catch (Throwable ignored) {}

        // 兜底默认就按最新的版本配置
        sDetectedVersion = VERSION_153;
        Log.w(TAG, "Engine signatures not fully matched, defaulting to Chrome 153 target");
        return sDetectedVersion;
    }

    public static int getDangerousJniIndex(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153) return 44;
        if (v == VERSION_152) return 43;
        // detectVersion only returns 153, 152 or 145, so each getter's final return is the value
        // for 145.
        return 124;
    }

    public static int getInsecureJniIndex(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153 || v == VERSION_152) return 2;
        return 3;
    }

    public static int getDuplicateJniIndex(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153 || v == VERSION_152) return 1;
        return 2;
    }

    public static int getPolicyJniIndex(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153) return 48;
        if (v == VERSION_152) return 47;
        return 129;
    }

    public static int getOpenJniIndex(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153 || v == VERSION_152) return 9;
        return 15;
    }

    public static String getDownloadMessageClass(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153) return "sa8";
        if (v == VERSION_152) return "ia8";
        return "je7"; // 145版本兜底
    }

    public static String getMessageDispatcherClass(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153) return "bjg";
        if (v == VERSION_152) return "gig";
        return "nze"; // 145版本兜底
    }

    public static String getTabCreatorClass(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153) return "tq4";
        if (v == VERSION_152) return "iq4";
        // This 145 name is the same class that detectVersion probes to recognise version 145.
        return "l04";
    }

    public static String getTabSelectorClass(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153) return "p5r";
        if (v == VERSION_152) return "k3r";
        return "tuo";
    }

    public static String getHomepageClass(ClassLoader cl) {
        int v = detectVersion(cl);
        if (v == VERSION_153) return "n6c";
        if (v == VERSION_152) return "w5c";
        return "jza";
    }
}
