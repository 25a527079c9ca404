package com.github.valrenix.chrome.utils;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

public class HookHelper {

    private static final String TAG = "EnhancedChrome-Hook";

    /**
     * Null arguments make this a no-op. Any failure is logged instead of thrown, so one hook that
     * cannot be installed does not stop the callers that follow.
     */
    public static void hookMethod(XposedInterface xposed,
            Method method, XposedInterface.Hooker hooker) {
        if (xposed == null || method == null || hooker == null) return;
        try {
            method.setAccessible(true);
            xposed.hook(method).intercept(hooker);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to hook method " + method.getName() + ": " + t.getMessage());
        }
    }

    public static void hookMethod(XposedInterface xposed,
            Class<?> clazz, String methodName,
            Class<?>[] paramTypes, XposedInterface.Hooker hooker) {
        if (xposed == null || clazz == null || methodName == null || hooker == null) return;
        // Null means no exact name and parameter match was found in clazz or its superclasses
        // below Object.
        Method method = ReflectHelper.findMethod(clazz, methodName, paramTypes);
        if (method != null) {
            hookMethod(xposed, method, hooker);
        } else {
            Log.w(TAG, "Method not found: " + clazz.getSimpleName() + "#" + methodName);
        }
    }

    /**
     * Hooks every overload with this name at every level of the hierarchy, so a method declared in
     * a superclass and overridden in clazz gets a hook at each level.
     */
    public static void hookAllMethods(XposedInterface xposed,
            Class<?> clazz, String methodName,
            XposedInterface.Hooker hooker) {
        if (xposed == null || clazz == null || methodName == null || hooker == null) return;
        // Set only once a hook has actually been installed
        boolean found = false;
        Class<?> cursor = clazz;
        // Stopping before Object keeps its methods, such as equals or hashCode, from ever being
        // hooked.
        while (cursor != null && cursor != Object.class) {
            for (Method m : cursor.getDeclaredMethods()) {
                if (m.getName().equals(methodName)) {
                    try {
                        m.setAccessible(true);
                        xposed.hook(m).intercept(hooker);
                        found = true;
                    } catch (Throwable t) {
                        Log.w(TAG, "Failed to hook " + clazz.getSimpleName() +
                                "#" + methodName + ": " + t.getMessage());
                    }
                }
            }
            cursor = cursor.getSuperclass();
        }
        if (!found) {
            Log.w(TAG, "No method named " + methodName + " found in " + clazz.getName());
        }
    }
}
