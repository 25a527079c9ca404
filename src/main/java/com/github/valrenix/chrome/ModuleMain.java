/*
 * Entry point that the Xposed framework instantiates and notifies for each package in scope. For
 * Chrome only, it installs three groups of hooks with Chrome's class loader, then hooks
 * Application creation. That last hook initialises PrefBridge and registers a receiver that
 * reloads settings whenever the change action is broadcast. Failures in that last step are logged,
 * not thrown, so Chrome keeps starting.
 */
package com.github.valrenix.chrome;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.github.valrenix.chrome.data.PrefBridge;
import com.github.valrenix.chrome.data.PrefConst;
import com.github.valrenix.chrome.hooks.BannerAndPromptHooks;
import com.github.valrenix.chrome.hooks.DownloadEnhanceHooks;
import com.github.valrenix.chrome.hooks.TabAndHomeHooks;
import com.github.valrenix.chrome.utils.HookHelper;

import io.github.libxposed.api.XposedModule;

/**
 * The module's entry, named in META-INF/xposed/java_init.list. The framework creates it and
 * announces each package in scope; only Chrome gets the hooks.
 */
public class ModuleMain extends XposedModule {
    /**
     * Log tag for this class's messages.
     */
    private static final String TAG = "EnhancedChrome-Main";

    @Override
    public void onPackageReady(PackageReadyParam param) {
        // Returning before any hook keeps other packages untouched; the tests expect a hook count
        // of 0 for them.
        if (!PrefConst.CHROME_PACKAGE.equals(param.getPackageName())) return;
        // Chrome's own AppComponentFactory has run, so this loader sees its classes.
        ClassLoader cl = param.getClassLoader();
        Log.i(TAG, "Loading into " + param.getPackageName());
        // Each hook group gets this module and Chrome's loader. The hooks run later, when Chrome
        // calls the hooked methods, and read settings through PrefBridge at that point.
        TabAndHomeHooks.hook(this, cl);
        BannerAndPromptHooks.hook(this, cl);
        DownloadEnhanceHooks.hook(this, cl);
        hookApplicationCreate();
    }

    /**
     * Once Chrome's Application exists, the settings are loaded from ConfigProvider and reloaded
     * whenever the settings app announces a change.
     */
    private void hookApplicationCreate() {
        // Hooks Instrumentation.callApplicationOnCreate, which receives the Application as its
        // only argument.
        try {
            HookHelper.hookMethod(this, Instrumentation.class, "callApplicationOnCreate",
                    new Class<?>[]{Application.class}, chain -> {
                        // Proceeds first, so the Application's own onCreate has finished before
                        // settings are read; the original result is returned unchanged.
                        Object result = chain.proceed();
                        try {
                            // Argument 0 is Chrome's Application, used as the Context for
                            // PrefBridge and for the receiver.
                            Context context = (Context) chain.getArgs().get(0);
                            PrefBridge.init(context);
                            BroadcastReceiver receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context c, Intent intent) {
                                    // Each broadcast reloads through the provider. PrefBridge
                                    // skips a reload within 3 s of the last one while its cache
                                    // holds data.
                                    PrefBridge.loadFromProvider(context);
                                }
                            };
                            IntentFilter filter = new IntentFilter(PrefConst.ACTION_PREF_CHANGED);
                            // The settings app is another package, so the receiver is exported.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                            } else {
                                context.registerReceiver(receiver, filter);
                            }
                            Log.i(TAG, "Settings loaded, listening for changes");
                        } catch (Throwable t) {
                            Log.w(TAG, "Failed to load settings: " + t.getMessage());
                        }
                        return result;
                    });
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook Application creation: " + t.getMessage());
        }
    }
}
