/*
 * Reaches ConfigProvider only through a ContentResolver and its CONTENT_URI, as another process
 * would. The first test covers both read paths: call returns typed values in a Bundle, query
 * returns text rows. It also checks that every write operation is refused and the stored
 * preference is unchanged. The second test covers a provider that was never attached to a context.
 */
package com.github.valrenix.chrome.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ConfigProvider as Chrome reaches it: through a ContentResolver and the manifest's authority.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void servesSettingsWithTypesAndAsTextRowsAndChangesNothing() {
        context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("clean_start", false).putInt("i", 7).putLong("l", 8L).putFloat("f", 1.5f)
                .putString("s", "x").putStringSet("set", Collections.singleton("y")).commit();

        // "get_preferences" returns booleans, ints, longs, floats and strings with their types.
        // String sets are left out, and any other method name yields null.
        Bundle typed = resolver.call(ConfigProvider.CONTENT_URI, "get_preferences", null, null);
        assertEquals(Boolean.FALSE, typed.get("clean_start"));
        assertEquals(7, typed.get("i"));
        assertEquals(8L, typed.get("l"));
        assertEquals(1.5f, typed.get("f"));
        assertEquals("x", typed.get("s"));
        assertFalse(typed.containsKey("set"));
        assertNull(resolver.call(ConfigProvider.CONTENT_URI, "other", null, null));

        Map<String, String> rows = new HashMap<>();
        try (Cursor cursor = resolver.query(ConfigProvider.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) rows.put(cursor.getString(0), cursor.getString(1));
        }
        assertEquals("false", rows.get("clean_start"));
        assertEquals("7", rows.get("i"));

        ContentValues values = new ContentValues();
        values.put("clean_start", true);
        // insert returns null and update and delete return 0. The stored clean_start is still
        // false afterwards.
        assertNull(resolver.insert(ConfigProvider.CONTENT_URI, values));
        assertEquals(0, resolver.update(ConfigProvider.CONTENT_URI, values, null, null));
        assertEquals(0, resolver.delete(ConfigProvider.CONTENT_URI, null, null));
        assertTrue(context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE).contains("clean_start"));
        assertFalse(context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE).getBoolean("clean_start", true));
    }

    @Test
    public void answersNothingBeforeItHasAContext() {
        // Constructed without attachInfo it has no context, so both query and call return null.
        ConfigProvider provider = new ConfigProvider();
        assertNull(provider.query(ConfigProvider.CONTENT_URI, null, null, null, null));
        assertNull(provider.call("get_preferences", null, null));
    }
}
