/*
 * Reads and writes user settings as KeyValueUtil entries, each under a fixed key. When nothing is
 * stored, a fixed default is returned: "Google" for the search engine and false for each switch.
 */
package com.ralrelor.core;

import android.content.Context;

import com.valretro.common.util.KeyValueUtil;

/**
 * User settings, stored through KeyValueUtil.
 */
public class Setting {

    /**
     * The chosen search engine label: "Google" (default), "Bing" or "Baidu".
     */
    public static String getSearchEngine(Context context) {
        return KeyValueUtil.getString("setting_search_engine", "Google");
    }

    public static void setSearchEngine(String engine) {
        KeyValueUtil.put("setting_search_engine", engine);
    }

    /**
     * Whether pages pass SSL errors without asking.
     */
    public static boolean isIngoreSSLError() {
        // With nothing stored this is false, so SSL errors are not passed by default.
        return KeyValueUtil.getBoolean("setting_ignore_ssl_error", false);
    }

    public static void setIgnoreSSLError(boolean ignore) {
        KeyValueUtil.put("setting_ignore_ssl_error", ignore);
    }

    public static boolean isAdBlockEnable() {
        // Ad blocking is off until the user turns it on.
        return KeyValueUtil.getBoolean("setting_adblock", false);
    }

    public static void setAdBlockEnable(boolean enable) {
        KeyValueUtil.put("setting_adblock", enable);
    }

    public static boolean isFullScreenEnable() {
        // MainActivity reads this on each resume to switch Browser to full screen.
        return KeyValueUtil.getBoolean("setting_fullscreen", false);
    }

    public static void setFullScreenEnable(boolean enable) {
        KeyValueUtil.put("setting_fullscreen", enable);
    }
}
