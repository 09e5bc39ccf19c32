package com.valretro.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's key-value store over one SharedPreferences file; init(Context) runs at app start. */
public class KeyValueUtil {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("KeyValue", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public static void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void put(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }
}
