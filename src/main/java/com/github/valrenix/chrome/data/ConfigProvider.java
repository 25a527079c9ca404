/*
 * Exposes the private preferences file named by PrefConst.PREF_NAME to other processes as a
 * read-only content provider. query returns every non-null entry as a two-column row of key and
 * string value. call with the method "get_preferences" returns the same entries in a Bundle and
 * keeps their types. Insert, delete and update change nothing. PrefBridge reads through this
 * provider, trying call first and falling back to query.
 */
package com.github.valrenix.chrome.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

public final class ConfigProvider extends ContentProvider {
    /**
     * The authority here matches PrefConst.AUTHORITY, but the two strings are written separately,
     * so a change to one must be made to the other; PrefBridge passes this URI to both call and
     * query.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.github.valrenix.chrome.config/config");

    @Override
    public boolean onCreate() {
        // Nothing is cached at creation; each request reopens the preferences, so every read sees
        // the file's current contents.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        // Without an attached context there is no preferences file to read, so the caller gets a
        // null cursor rather than an empty one.
        if (context == null) return null;

        SharedPreferences sp = context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();

        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (Map.Entry<String, ?> e : all.entrySet()) {
            // Values are stringified, so Boolean true becomes "true" and Integer 5 becomes "5";
            // PrefBridge turns only the first kind back into a Boolean.
            if (e.getValue() == null) continue;
            cursor.addRow(new Object[]{e.getKey(), String.valueOf(e.getValue())});
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        if (context == null) return null;

        SharedPreferences sp = context.getSharedPreferences(PrefConst.PREF_NAME, Context.MODE_PRIVATE);

        if ("get_preferences".equals(method)) {
            Bundle result = new Bundle();
            Map<String, ?> all = sp.getAll();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String key = e.getKey();
                Object v = e.getValue();
                // Any type outside these five, such as a string set, is left out of the bundle
                // without error.
                if (v instanceof Boolean) result.putBoolean(key, (Boolean) v);
                else if (v instanceof Integer) result.putInt(key, (Integer) v);
                else if (v instanceof Long) result.putLong(key, (Long) v);
                else if (v instanceof Float) result.putFloat(key, (Float) v);
                else if (v instanceof String) result.putString(key, (String) v);
            }
            return result;
        }
        // Any other method name yields null, which PrefBridge treats as a failed call and answers
        // by falling back to query.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.chrome.enhanced.config";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused: insert returns no URI and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
