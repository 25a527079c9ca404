// Stand-in for the hooking framework (LSPosed), which is a host program and is not rebuilt here.
// It records each hook and runs a call of a hooked method through its hookers in order, the last
// proceed reaching the real method by reflection. It cannot catch calls made directly: the example
// and the tests make Chrome's calls through call().
package com.github.valrenix.chrome.standin;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInFramework implements XposedInterface {
    private final Map<Executable, List<Hooker>> mHooks = new HashMap<>();

    /**
     * Loads the module as the framework does: the entry named in META-INF/xposed/java_init.list,
     * created by its public no-argument constructor, then attached to this framework.
     */
    public XposedModule loadModule(ClassLoader loader) throws Exception {
        String entry;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            entry = reader.readLine().trim();
        }
        XposedModule module = (XposedModule) loader.loadClass(entry).getConstructor().newInstance();
        module.attachFramework(this);
        return module;
    }

    /**
     * Announces a package to the module, with the loader that holds the package's classes.
     */
    public void packageReady(XposedModuleInterface module, String packageName, ClassLoader loader) {
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        });
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return hooker -> {
            mHooks.computeIfAbsent(origin, k -> new ArrayList<>()).add(hooker);
            return new HookHandle() {
            };
        };
    }

    public int hookCount() {
        int count = 0;
        for (List<Hooker> hookers : mHooks.values()) count += hookers.size();
        return count;
    }

    /**
     * Makes a call of a method as the hooked app would, through its hookers.
     */
    public Object call(Method origin, Object thisObject, Object... args) throws Throwable {
        List<Hooker> hookers = mHooks.getOrDefault(origin, Collections.emptyList());
        return new StandInChain(origin, hookers, 0, thisObject, args).proceed();
    }

    public Object call(Class<?> cls, String name, Object thisObject, Object... args) throws Throwable {
        // Unlike a real call in the hooked app, which reaches one exact overload, this takes the
        // first method declared on cls itself whose name and argument count match, whatever its
        // parameter types, and never looks at inherited methods.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return call(m, thisObject, args);
            }
        }
        throw new NoSuchMethodException(cls.getName() + "#" + name);
    }

    private static final class StandInChain implements Chain {
        private final Method mOrigin;
        private final List<Hooker> mHookers;
        private final int mIndex;
        private final Object mThis;
        private final Object[] mArgs;

        StandInChain(Method origin, List<Hooker> hookers, int index, Object thisObject, Object[] args) {
            mOrigin = origin;
            mHookers = hookers;
            mIndex = index;
            mThis = thisObject;
            mArgs = args;
        }

        @Override
        public Object getThisObject() {
            return mThis;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(mArgs.clone()));
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(mArgs);
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            if (mIndex < mHookers.size()) {
                return mHookers.get(mIndex).intercept(
                        new StandInChain(mOrigin, mHookers, mIndex + 1, mThis, args));
            }
            try {
                mOrigin.setAccessible(true);
                return mOrigin.invoke(mThis, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
