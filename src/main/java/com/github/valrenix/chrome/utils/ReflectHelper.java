package com.github.valrenix.chrome.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectHelper {

    public static Class<?> findClass(String name, ClassLoader loader) {
        try {
            // Passing false loads the class without running its static initializers. Any failure
            // gives null.
            return Class.forName(name, false, loader);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Searches for an exact signature from clazz upward, and the most derived match wins.
     * Interfaces and Object are never searched.
     */
    public static Method findMethod(Class<?> clazz,
            String name, Class<?>... paramTypes) {
        if (clazz == null) return null;
        Class<?> cursor = clazz;
        while (cursor != null && cursor != Object.class) {
            try {
                Method m = cursor.getDeclaredMethod(name, paramTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Parameters are ignored. With overloads, the result depends on the order of
     * getDeclaredMethods, which is unspecified.
     */
    public static Method findMethodByName(Class<?> clazz, String name) {
        if (clazz == null) return null;
        Class<?> cursor = clazz;
        while (cursor != null && cursor != Object.class) {
            for (Method m : cursor.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m;
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * A subclass field hides a superclass field with the same name.
     */
    public static Field findField(Class<?> clazz, String name) {
        if (clazz == null) return null;
        Class<?> cursor = clazz;
        while (cursor != null && cursor != Object.class) {
            try {
                Field f = cursor.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Null covers a null instance, a missing field and an access error alike, so none of these can
     * be told apart from a field that holds null.
     */
    public static Object getObjectField(Object instance, String name) {
        if (instance == null) return null;
        try {
            Field field = findField(instance.getClass(), name);
            return field != null ? field.get(instance) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static long getLongField(Object instance, String name) {
        if (instance == null) return 0L;
        try {
            Field field = findField(instance.getClass(), name);
            // getLong widens smaller primitive types. A non-numeric field throws and yields 0.
            return field != null ? field.getLong(instance) : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    public static int getIntField(Object instance, String name) {
        if (instance == null) return 0;
        try {
            Field field = findField(instance.getClass(), name);
            return field != null ? field.getInt(instance) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static void setObjectField(Object instance,
            String name, Object value) {
        if (instance == null) return;
        try {
            Field field = findField(instance.getClass(), name);
            if (field != null) {
                field.set(instance, value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Candidates match on name and argument count, most derived first. An argument-type mismatch
     * moves on to the next candidate. Exceptions thrown by the target arrive wrapped in
     * InvocationTargetException.
     */
    public static Object callMethod(Object instance,
            String name, Object... args) throws Throwable {
        if (instance == null) return null;
        // A single null passed as varargs is treated as no arguments.
        if (args == null) {
            args = new Object[0];
        }
        Class<?> cursor = instance.getClass();
        IllegalArgumentException lastIae = null;
        while (cursor != null && cursor != Object.class) {
            for (Method m : cursor.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(instance, args);
                    } catch (IllegalArgumentException iae) {
                        lastIae = iae;
                    }
                }
            }
            cursor = cursor.getSuperclass();
        }
        if (lastIae != null) {
            throw lastIae;
        }
        throw new NoSuchMethodException(instance.getClass().getName() + "#" + name);
    }

    public static Object callStaticMethod(Class<?> clazz,
            String name, Object... args) throws Throwable {
        if (clazz == null) return null;
        if (args == null) {
            args = new Object[0];
        }
        IllegalArgumentException lastIae = null;
        // Only static methods declared on clazz itself are searched, not those of superclasses.
        for (Method m : clazz.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers())
                    && m.getName().equals(name)
                    && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (IllegalArgumentException iae) {
                    lastIae = iae;
                }
            }
        }
        if (lastIae != null) {
            throw lastIae;
        }
        throw new NoSuchMethodException(clazz.getName() + "#" + name);
    }
}
