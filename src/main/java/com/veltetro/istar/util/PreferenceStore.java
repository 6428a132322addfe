/*
 * Keeps all values in the private SharedPreferences file "istar". putObject Java-serializes a
 * value and stores it as Base64 without line breaks, and getObject reverses both steps. Writes use
 * apply, which updates the in-memory values at once and saves to disk in the background. A failure
 * is logged: nothing is stored, or null is returned.
 */
package com.veltetro.istar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's one preference file. Objects are stored Java-serialized in Base64.
 */
public class PreferenceStore {
    private static final String FILE = "istar";
    private static final String KEY_LOADING_URL = "loading_image_url";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void putObject(Context context, String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The value must be Serializable; otherwise writeObject throws an IOException, which
            // is logged, and nothing is stored.
            out.writeObject(value);
            // Closing flushes the object stream before the bytes are taken.
            out.close();
            preferences(context).edit()
                    .putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            Logger.error("PreferenceStore", "putObject " + key + " failed: " + e.getMessage());
        }
    }

    /**
     * Null when the key is absent or its value cannot be read back.
     */
    public static Object getObject(Context context, String key) {
        String text = preferences(context).getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            // The caller must cast the result. A stored class that no longer matches fails here
            // and yields null.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.error("PreferenceStore", "getObject " + key + " failed: " + e.getMessage());
            return null;
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // An absent key reads as false.
        return preferences(context).getBoolean(key, false);
    }

    /**
     * The splash image url; getLoadingImageUrl reads it back.
     */
    public static void saveUrl(Context context, String url) {
        preferences(context).edit().putString(KEY_LOADING_URL, url).apply();
    }

    public static String getLoadingImageUrl(Context context) {
        // An absent url reads as "".
        return preferences(context).getString(KEY_LOADING_URL, "");
    }
}
