/*
 * Pins ReflectHelper's lookup rules with a small hierarchy of private members. Field and method
 * searches start at the object's class and climb its superclasses but stop before Object. A
 * subclass field hides a parent field of the same name, and an unknown class gives null. Instance
 * calls pick a method by name and argument count, while static calls look only in the given class.
 */
package com.github.valrenix.chrome.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class ReflectHelperTest {
    static class Base {
        private String name = "base";
        private int count = 2;

        private String greet() {
            return "hi";
        }

        private String greet(String who) {
            return "hi " + who;
        }

        static String make() {
            return "made";
        }
    }

    static class Child extends Base {
        /**
         * This field shadows Base.name, so the lookup must return the nearest class's value.
         */
        private String name = "child";
    }

    @Test
    public void lookupsClimbTheClassChainButNotIntoObject() throws Exception {
        Child child = new Child();
        assertEquals("child", ReflectHelper.getObjectField(child, "name"));
        assertEquals(2, ReflectHelper.getIntField(child, "count"));
        assertNotNull(ReflectHelper.findMethod(Child.class, "greet", String.class));
        // hashCode is declared only on Object, which the search skips.
        assertNull(ReflectHelper.findMethod(Child.class, "hashCode"));
        assertNull(ReflectHelper.findClass("no.such.Type", getClass().getClassLoader()));
    }

    @Test
    public void callsMatchByArgumentCount() throws Throwable {
        Child child = new Child();
        assertEquals("hi", ReflectHelper.callMethod(child, "greet"));
        assertEquals("hi bob", ReflectHelper.callMethod(child, "greet", "bob"));
        // The argument 5 matches greet(String) by count, and invoking it then rejects the Integer.
        assertThrows(IllegalArgumentException.class, () -> ReflectHelper.callMethod(child, "greet", 5));
        assertThrows(NoSuchMethodException.class, () -> ReflectHelper.callMethod(child, "greet", "a", "b"));
        assertEquals("made", ReflectHelper.callStaticMethod(Base.class, "make"));
        // make is declared on Base, so the static lookup from Child finds nothing.
        assertThrows(NoSuchMethodException.class, () -> ReflectHelper.callStaticMethod(Child.class, "make"));
    }
}
