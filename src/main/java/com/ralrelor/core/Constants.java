package com.ralrelor.core;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * App-wide toggles and the scripts that pages run, read from src/main/assets once and kept.
 */
public class Constants {

    /** Desktop mode: pages load with a desktop user agent (menu toggle, not stored). */
    public static boolean IsPcMode = false;

    /** Night mode: pages get the night script (menu toggle, not stored). */
    public static boolean IsNightMode = false;

    private static final Map<String, String> scripts = new HashMap<>();

    /**
     * The store page of this package.
     */
    public static String getGooglePlayUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * window.ralrelor for browser pages: autofill (the mini-app script) plus getTouchDomHref.
     */
    public static String getRalrelorScript(Context context) {
        return getScript(context, "miniapp.js") + getScript(context, "ralrelor.js");
    }

    public static String getAdBlockScript(Context context) {
        return getScript(context, "adblock.js");
    }

    public static String getNightScript(Context context) {
        return getScript(context, "night.js");
    }

    /**
     * window.ralrelor.selectResources, which reports the page's media to RalrelorPlusNative.
     */
    public static String getExtractorScript(Context context) {
        return getScript(context, "extractor.js");
    }

    /**
     * window.ralrelor.autofill for mini-app pages.
     */
    public static String getMiniappScript(Context context) {
        return getScript(context, "miniapp.js");
    }

    private static synchronized String getScript(Context context, String name) {
        String script = scripts.get(name);
        if (script == null) {
            try (InputStream in = context.getAssets().open(name)) {
                script = IOUtils.toString(in, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("asset " + name, e);
            }
            scripts.put(name, script);
        }
        return script;
    }
}
